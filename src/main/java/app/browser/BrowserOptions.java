/*
 * Immutable holder for a single browser flag; equality, hashing and text form all come from
 * showTitle alone.
 */
package app.browser;

import java.util.Objects;

public final class BrowserOptions {

    public final boolean showTitle;

    public BrowserOptions(boolean showTitle) {
        this.showTitle = showTitle;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == null || !o.getClass().equals(BrowserOptions.class)) {
            return false;
        }
        if (this == o) {
            return true;
        }
        BrowserOptions that = (BrowserOptions) o;
        return Objects.equals(showTitle, that.showTitle);
    }

    @Override
    public final int hashCode() {
        // Seeds the hash with the class hash times 31, then adds 1231 for true or 1237 for false
        // from Boolean.hashCode.
        int result = BrowserOptions.class.hashCode() * 31;
        return Boolean.hashCode(showTitle) + result;
    }

    @Override
    public final String toString() {
        return "BrowserOptions(showTitle=" + showTitle + ")";
    }
}
