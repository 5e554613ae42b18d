/* Stand-in for the in_app_purchase Flutter plugin (not served): the obfuscated account and profile ids of a purchase. */
package app.billing;

public class PurchaseAccountIds {
    public final String obfuscatedAccountId;
    public final String obfuscatedProfileId;

    public PurchaseAccountIds(String obfuscatedAccountId, String obfuscatedProfileId) {
        this.obfuscatedAccountId = obfuscatedAccountId;
        this.obfuscatedProfileId = obfuscatedProfileId;
    }
}
