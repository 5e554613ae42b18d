/* Stand-in for the in_app_purchase Flutter plugin (not served): purchase states. */
package app.billing;

public enum PurchaseStatus {
    UNSPECIFIED,
    PURCHASED,
    PENDING
}
