/*
 * Value type for a destination identified by id, with a name and a primary flag. equals, hashCode
 * and toString all use these three fields.
 */
package app.calendar;

public final class Destination {
    public final long id;
    public final String name;
    public final boolean primary;

    public Destination(long id, String name, boolean primary) {
        this.id = id;
        this.name = name;
        this.primary = primary;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof Destination) {
                Destination that = (Destination)other;
                // All three fields must match; the name is compared with equals, so a null name
                // throws.
                if (this.id != that.id || !this.name.equals(that.name) || this.primary != that.primary) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The 31-multiplier hash is folded over id, name and primary, the same fields equals uses.
        int result = (Long.hashCode(this.id) * 31 + this.name.hashCode()) * 31;
        return Boolean.hashCode(this.primary) + result;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        // Prints the fields in the form Destination(id=…, name=…, primary=…).
        builder.append("Destination(id=").append(this.id).append(", ");
        builder.append("name=").append(this.name).append(", ");
        builder.append("primary=").append(this.primary).append(')');
        return builder.toString();
    }
}
