/* Stand-in for the in_app_purchase Flutter plugin (not served): a product to query: its id and type. */
package app.billing;

public class ProductQuery {
    /** The product types, in the order the messages number them. */
    public enum Type {
        INAPP,
        SUBS
    }

    public final String productId;
    public final Type type;

    public ProductQuery(String productId, Type type) {
        this.productId = productId;
        this.type = type;
    }
}
