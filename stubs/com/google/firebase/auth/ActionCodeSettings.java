/* Stand-in for Firebase Auth (not served): how an emailed action link opens the app. */
package com.google.firebase.auth;

public final class ActionCodeSettings {
    public static final class Builder {
        public String url;
        public String dynamicLinkDomain;
        public String linkDomain;
        public Boolean handleCodeInApp;
        public String androidPackageName;
        public Boolean androidInstallApp;
        public String androidMinimumVersion;
        public String iosBundleId;
    }

    public final Builder settings;

    public ActionCodeSettings(Builder builder) {
        this.settings = builder;
    }
}
