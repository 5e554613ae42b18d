/* Stand-in for the in_app_purchase Flutter plugin (not served): a user's alternative-billing choice message. */
package billing;

import java.util.List;

public class UserChoiceDetails {
    public final String originalExternalTransactionId;
    public final String externalTransactionToken;
    public final List<UserChoiceProduct> products;

    public UserChoiceDetails(String originalExternalTransactionId, String externalTransactionToken,
            List<UserChoiceProduct> products) {
        this.originalExternalTransactionId = originalExternalTransactionId;
        this.externalTransactionToken = externalTransactionToken;
        this.products = products;
    }
}
