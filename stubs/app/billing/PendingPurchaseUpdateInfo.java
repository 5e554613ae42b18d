/* Stand-in for the in_app_purchase Flutter plugin (not served): a pending update of a purchase. */
package app.billing;

import java.util.List;

public class PendingPurchaseUpdateInfo {
    public final String purchaseToken;
    public final List<String> products;

    public PendingPurchaseUpdateInfo(String purchaseToken, List<String> products) {
        this.purchaseToken = purchaseToken;
        this.products = products;
    }
}
