package app.bridge

import com.google.firebase.auth.AuthCredential

object CredentialRegistry {
    /** Credentials sent to Dart, by the token (their hashCode) that Dart sends back. */
    @JvmField
    val registry = HashMap<Int, AuthCredential>()
}
