/* Stand-in for the in_app_purchase Flutter plugin (not served): a purchase message. */
package app.billing;

import java.util.List;

public class PurchaseRecord {
    public final String orderId;
    public final String packageName;
    public final long purchaseTime;
    public final String purchaseToken;
    public final String signature;
    public final List<String> products;
    public final boolean autoRenewing;
    public final String originalJson;
    public final String developerPayload;
    public final boolean acknowledged;
    public final long quantity;
    public final PurchaseStatus state;
    public final PurchaseAccountIds accountIdentifiers;
    public final PendingPurchaseUpdateInfo pendingPurchaseUpdate;

    public PurchaseRecord(String orderId, String packageName, long purchaseTime, String purchaseToken,
            String signature, List<String> products, boolean autoRenewing, String originalJson,
            String developerPayload, boolean acknowledged, long quantity, PurchaseStatus state,
            PurchaseAccountIds accountIdentifiers, PendingPurchaseUpdateInfo pendingPurchaseUpdate) {
        this.orderId = orderId;
        this.packageName = packageName;
        this.purchaseTime = purchaseTime;
        this.purchaseToken = purchaseToken;
        this.signature = signature;
        this.products = products;
        this.autoRenewing = autoRenewing;
        this.originalJson = originalJson;
        this.developerPayload = developerPayload;
        this.acknowledged = acknowledged;
        this.quantity = quantity;
        this.state = state;
        this.accountIdentifiers = accountIdentifiers;
        this.pendingPurchaseUpdate = pendingPurchaseUpdate;
    }
}
