/*
 * One frame on the walk stack. It holds a non-null file and yields files from next until it
 * returns null, which tells the iterator to pop it.
 */
package app.filewalk;

import java.io.File;
import java.util.Objects;

public abstract class FileNode {

    public final File file;

    public abstract File next();

    public FileNode(File file) {
        super();
        Objects.requireNonNull(file);
        this.file = file;
    }
}
