/* Stand-in for the in_app_purchase Flutter plugin (not served): the Dart side of billing callbacks. */
package billing;

import io.flutter.plugin.common.BinaryMessenger;

public class BillingCallbackApi {
    public final BinaryMessenger messenger;

    public BillingCallbackApi(BinaryMessenger messenger) {
        this.messenger = messenger;
    }
}
