package walk;

import java.io.File;

import app.filewalk.TraversalOrder;

/**
 * What app.filewalk.FileTreeIterator walks: a root and an order. Its one user deletes a tree, so
 * the order is bottom-up: contents before their directory.
 */
public final class WalkConfig {
    public final File root;
    public final TraversalOrder order = TraversalOrder.BOTTOM_UP;

    public WalkConfig(File root) {
        this.root = root;
    }
}
