package app.firebase;

import app.bridge.AuthErrorMapper;

import java.util.Map;

/**
 * Field-wise equality over name, options, dataCollectionEnabled and entries. equals and hashCode
 * must keep covering the same four fields.
 */
public final class FirebaseAppInstance {
    public String name;
    public FirebaseOptionsData options;
    public Boolean dataCollectionEnabled;
    public Map entries;

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || FirebaseAppInstance.class != obj.getClass()) {
            return false;
        }
        FirebaseAppInstance firebaseAppInstance = (FirebaseAppInstance) obj;
        return AuthErrorMapper.equal(this.name, firebaseAppInstance.name) && AuthErrorMapper.equal(this.options, firebaseAppInstance.options) && AuthErrorMapper.equal(this.dataCollectionEnabled, firebaseAppInstance.dataCollectionEnabled) && AuthErrorMapper.equal(this.entries, firebaseAppInstance.entries);
    }

    @Override
    public final int hashCode() {
        return AuthErrorMapper.hash(new Object[]{FirebaseAppInstance.class, this.name, this.options, this.dataCollectionEnabled, this.entries});
    }
}
