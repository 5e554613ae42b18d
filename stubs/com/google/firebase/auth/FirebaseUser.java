/* Stand-in for Firebase Auth (not served): a signed-in user. */
package com.google.firebase.auth;

import android.net.Uri;
import java.util.List;

public abstract class FirebaseUser {
    /** The user's own profile fields. */
    public static class Profile {
        public String uid;
        public String displayName;
        public String email;
        public boolean emailVerified;
        public String phoneNumber;
        public Uri photo;

        public Uri photoUri() {
            return photo;
        }
    }

    public abstract Profile getProfile();

    public abstract boolean isAnonymous();

    public abstract FirebaseUserMetadata getMetadata();

    public abstract String tenantId();

    public abstract List<? extends UserInfo> getProviderData();

    public abstract com.google.android.gms.tasks.Task<GetTokenResult> getIdToken(boolean forceRefresh);
}
