/* Stand-in (compile only): one entry of the Health Connect client's feature table. */
package app.sdkcheck;

public class ServiceEntry {
    public ServiceInfo info;
}
