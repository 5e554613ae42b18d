/*
 * Node used when the walk's root is a plain file. next yields the file once and then null, so the
 * iterator emits it and then pops the node.
 */
package app.filewalk;

import java.io.File;

public final class SingleFileNode extends FileNode {
    public boolean returned;
    public SingleFileNode(File file) {
        super(file);
    }
    @Override
    public final File next() {
        if (this.returned) {
            return null;
        } else {
            this.returned = true;
            return this.file;
        }
    }
}
