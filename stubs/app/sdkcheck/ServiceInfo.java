/* Stand-in (compile only): the platform extension version a Health Connect feature needs. */
package app.sdkcheck;

public class ServiceInfo {
    public Integer requiredVersion;
}
