/* Stand-in for an EXIF attribute (b1) that no registry serves: one tag's text value. */
package b1;

import java.nio.ByteOrder;

public final class ExifValue {
    private final String text;

    public ExifValue(String text) {
        this.text = text;
    }

    /** The value as an int; a non-numeric value throws NumberFormatException. */
    public int toInt(ByteOrder order) {
        return Integer.parseInt(text.trim());
    }
}
