/*
 * Directory node for pre-order walking. It returns the directory first, lists children lazily on
 * the second call, returns each child, then null.
 */
package app.filewalk;

import java.io.File;

public final class TopDownDirectoryNode extends DirectoryNode {
    public boolean rootReturned;
    public File[] children;
    public int index;

    public TopDownDirectoryNode(File file) {
        super(file);
    }

    @Override
    public final File next() {
        if (!this.rootReturned) {
            this.rootReturned = true;
            return this.file;
        } else {
            // All listed children have already been returned.
            if (this.children != null && this.index >= this.children.length) {
                return null;
            }
            if (this.children == null) {
                this.children = this.file.listFiles();
                // A null listing or an empty directory ends this node. An empty array keeps
                // children non-null, so later calls stop at the check above.
                if (this.children == null || this.children.length == 0) {
                    return null;
                }
            }
            File[] array = this.children;
            return array[this.index++];

        }
    }
}
