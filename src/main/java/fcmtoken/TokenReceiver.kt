package fcmtoken

import android.content.Context
import app.bridge.FileChooserHandler

/** Success callback of the FCM token request (kind 9): stores the token. */
class TokenReceiver(
    val context: Context,
    val kind: Int,
) : (Any?) -> Unit {
    override fun invoke(token: Any?) {
        FileChooserHandler.storeToken(context, token as String)
    }
}
