/* Stand-in for the firebase_auth Flutter plugin (not served): action-code settings as Dart sends them. */
package app.bridge;

public class ActionCodeSettingsMessage {
    public String url;
    public String dynamicLinkDomain;
    public String linkDomain;
    public Boolean handleCodeInApp;
    public String iosBundleId;
    public String androidPackageName;
    public Boolean androidInstallApp;
    public String androidMinimumVersion;
}
