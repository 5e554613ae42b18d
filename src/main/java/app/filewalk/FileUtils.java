/*
 * File helpers that delete a whole tree by walking it with FileTreeIterator, and that read a file
 * name's extension.
 */
package app.filewalk;

import support.FileUtilsBase;
import kotlin.text.StringsKt;
import walk.WalkConfig;

import java.io.File;
import java.util.Objects;

public abstract class FileUtils extends FileUtilsBase {

    public static boolean deleteRecursively(File file) {
        // getClass is used only to throw on a null file before walking.
        file.getClass();
        FileTreeIterator iterator = new FileTreeIterator(
                new WalkConfig(file));



        boolean fully_deleted = true;

        while(iterator.hasNext()) {
            File current = (File) iterator.next();

            // The result stays true only while every entry is deleted or already gone. One failure
            // makes it false for good, but the loop keeps deleting the remaining entries.
            if ((current.delete() || !current.exists()) && fully_deleted) {
                fully_deleted = true;
            }else {
                fully_deleted = false;
            }
        }

        return fully_deleted;
    }

    public static String getExtension(File file) {
        String fileName = Objects.requireNonNull(file).getName();
        // Takes the text after the last dot, or an empty string if there is none. "a.tar.gz" gives
        // "gz", and "README" gives "".
        fileName = StringsKt.substringAfterLast(Objects.requireNonNull(fileName), '.', "");

        return fileName;
    }
}
