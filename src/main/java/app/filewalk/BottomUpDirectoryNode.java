/*
 * Directory node for post-order walking. It lists its children once, returns each child, then the
 * directory itself, then null. Contents therefore come out before the directory that holds them.
 */
package app.filewalk;

import java.io.File;

public final class BottomUpDirectoryNode extends DirectoryNode {
    public boolean rootReturned;
    public File[] children;
    public int index;
    public boolean listFailed;

    public BottomUpDirectoryNode(File file) {
        super(file);
    }

    @Override
    public final File next() {
        // listFailed keeps a null listing from triggering another listFiles call on every later
        // next.
        if (!this.listFailed && this.children == null) {
            this.children = this.file.listFiles();
            if (this.children == null) {
                this.listFailed = true; // listing failure
            }
        }
        if (this.children != null && this.index < this.children.length) {
            File[] array = this.children;
            return array[this.index++];
        } else if (!this.rootReturned) {
            this.rootReturned = true;
            return this.file;
        } else {
            return null;
        }
    }
}
