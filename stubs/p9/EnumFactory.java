/* Stand-in for an enum-entries holder (p9) that no registry serves. */
package p9;

public final class EnumFactory {
    public final int kind;

    public EnumFactory(int kind) {
        this.kind = kind;
    }
}
