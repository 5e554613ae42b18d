/*
 * Shared parent of the top-down and bottom-up nodes, so createNode can return either one.
 */
package app.filewalk;

import java.io.File;

public abstract class DirectoryNode extends FileNode {
    public DirectoryNode(File file) {
        super(file);
    }
}
