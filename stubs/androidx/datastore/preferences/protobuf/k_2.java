/*
 * Stand-in for the class androidx.datastore.preferences.protobuf.k_2: no
 * served class has its (String, File, File) constructor. Only app.filewalk.PreferencesFileStore,
 * which nothing in the app reaches, extends it; it keeps the three values.
 */
package androidx.datastore.preferences.protobuf;

import java.io.File;

public class k_2 {
    public final String name;
    public final File file;
    public final File other;

    public k_2(String name, File file, File other) {
        this.name = name;
        this.file = file;
        this.other = other;
    }
}
