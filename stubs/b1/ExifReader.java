/* Stand-in for an EXIF reader (b1) that no registry serves; it reads the tags through the platform ExifInterface. */
package b1;

import android.media.ExifInterface;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

public final class ExifReader {
    private final ExifInterface exif;
    public final ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;

    public ExifReader(InputStream stream) throws IOException {
        exif = new ExifInterface(stream);
    }

    public ExifValue getTag(String name) {
        String value = exif.getAttribute(name);
        return value == null ? null : new ExifValue(value);
    }
}
