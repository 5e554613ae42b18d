package app.firebase;

import app.bridge.AuthErrorMapper;

/**
 * Value holder for fourteen optional strings. Two instances are equal only when all fourteen
 * fields agree, with null matching null via AuthErrorMapper.equal.
 */
public final class FirebaseOptionsData {
    public String apiKey;
    public String appId;
    public String messagingSenderId;
    public String projectId;
    public String authDomain;
    public String databaseURL;
    public String storageBucket;
    public String measurementId;
    public String trackingId;
    public String deepLinkURLScheme;
    public String androidClientId;
    public String iosClientId;
    public String iosBundleId;
    public String appGroupId;

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // An exact class match, rather than instanceof, keeps equals symmetric.
        if (obj == null || FirebaseOptionsData.class != obj.getClass()) {
            return false;
        }
        FirebaseOptionsData firebaseOptionsData = (FirebaseOptionsData) obj;
        return AuthErrorMapper.equal(this.apiKey, firebaseOptionsData.apiKey) && AuthErrorMapper.equal(this.appId, firebaseOptionsData.appId) && AuthErrorMapper.equal(this.messagingSenderId, firebaseOptionsData.messagingSenderId) && AuthErrorMapper.equal(this.projectId, firebaseOptionsData.projectId) && AuthErrorMapper.equal(this.authDomain, firebaseOptionsData.authDomain) && AuthErrorMapper.equal(this.databaseURL, firebaseOptionsData.databaseURL) && AuthErrorMapper.equal(this.storageBucket, firebaseOptionsData.storageBucket) && AuthErrorMapper.equal(this.measurementId, firebaseOptionsData.measurementId) && AuthErrorMapper.equal(this.trackingId, firebaseOptionsData.trackingId) && AuthErrorMapper.equal(this.deepLinkURLScheme, firebaseOptionsData.deepLinkURLScheme) && AuthErrorMapper.equal(this.androidClientId, firebaseOptionsData.androidClientId) && AuthErrorMapper.equal(this.iosClientId, firebaseOptionsData.iosClientId) && AuthErrorMapper.equal(this.iosBundleId, firebaseOptionsData.iosBundleId) && AuthErrorMapper.equal(this.appGroupId, firebaseOptionsData.appGroupId);
    }

    @Override
    public final int hashCode() {
        // This must list the same fields as equals. Adding a field to one and not the other breaks
        // hash-based lookups.
        return AuthErrorMapper.hash(new Object[]{FirebaseOptionsData.class, this.apiKey, this.appId, this.messagingSenderId, this.projectId, this.authDomain, this.databaseURL, this.storageBucket, this.measurementId, this.trackingId, this.deepLinkURLScheme, this.androidClientId, this.iosClientId, this.iosBundleId, this.appGroupId});
    }
}
