/* Stand-in for the in_app_purchase Flutter plugin (not served): a product type message. */
package billing;

public enum ProductType {
    INAPP,
    SUBS
}
