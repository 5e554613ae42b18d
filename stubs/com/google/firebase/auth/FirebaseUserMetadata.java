/* Stand-in for Firebase Auth (not served): when a user was created and last signed in. */
package com.google.firebase.auth;

public interface FirebaseUserMetadata {
    long getCreationTimestamp();

    long getLastSignInTimestamp();
}
