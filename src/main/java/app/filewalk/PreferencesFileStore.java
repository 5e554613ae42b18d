/*
 * Final subclass that passes a file name, a file and a backup file straight to k_2 without adding
 * any behaviour of its own.
 */
package app.filewalk;

import androidx.datastore.preferences.protobuf.k_2;

import java.io.File;

public final class PreferencesFileStore extends k_2 {
    public PreferencesFileStore(String fileName, File file, File backupFile) {
        super(fileName, file, backupFile);
    }
}
