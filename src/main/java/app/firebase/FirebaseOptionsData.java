package app.firebase;

import app.bridge.AuthErrorMapper;

/**
 * Value holder for fourteen optional strings. Two instances are equal only when all fourteen
 * fields agree, with null matching null via AuthErrorMapper.equal.
 */
public final class FirebaseOptionsData {
    public String first;
    public String second;
    public String third;
    public String fourth;
    public String fifth;
    public String sixth;
    public String seventh;
    public String eighth;
    public String ninth;
    public String tenth;
    public String eleventh;
    public String twelfth;
    public String thirteenth;
    public String fourteenth;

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
        return AuthErrorMapper.equal(this.first, firebaseOptionsData.first) && AuthErrorMapper.equal(this.second, firebaseOptionsData.second) && AuthErrorMapper.equal(this.third, firebaseOptionsData.third) && AuthErrorMapper.equal(this.fourth, firebaseOptionsData.fourth) && AuthErrorMapper.equal(this.fifth, firebaseOptionsData.fifth) && AuthErrorMapper.equal(this.sixth, firebaseOptionsData.sixth) && AuthErrorMapper.equal(this.seventh, firebaseOptionsData.seventh) && AuthErrorMapper.equal(this.eighth, firebaseOptionsData.eighth) && AuthErrorMapper.equal(this.ninth, firebaseOptionsData.ninth) && AuthErrorMapper.equal(this.tenth, firebaseOptionsData.tenth) && AuthErrorMapper.equal(this.eleventh, firebaseOptionsData.eleventh) && AuthErrorMapper.equal(this.twelfth, firebaseOptionsData.twelfth) && AuthErrorMapper.equal(this.thirteenth, firebaseOptionsData.thirteenth) && AuthErrorMapper.equal(this.fourteenth, firebaseOptionsData.fourteenth);
    }

    @Override
    public final int hashCode() {
        // This must list the same fields as equals. Adding a field to one and not the other breaks
        // hash-based lookups.
        return AuthErrorMapper.hash(new Object[]{FirebaseOptionsData.class, this.first, this.second, this.third, this.fourth, this.fifth, this.sixth, this.seventh, this.eighth, this.ninth, this.tenth, this.eleventh, this.twelfth, this.thirteenth, this.fourteenth});
    }
}
