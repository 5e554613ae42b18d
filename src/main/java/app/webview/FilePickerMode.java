/*
 * Lists file picker modes, each carrying a numeric code equal to its declaration position, 0 to 3.
 */
package app.webview;

import p9.EnumFactory;

public enum FilePickerMode {
    OPEN(0),
    OPEN_MULTIPLE(1),
    SAVE(2),
    UNKNOWN(3);

    public static final EnumFactory factory = new EnumFactory(21);
    public final int code;

    FilePickerMode(int code) {
        this.code = code;
    }

}
