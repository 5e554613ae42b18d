/*
 * Lazy depth-first iterator over a file tree that keeps an explicit stack of nodes instead of
 * recursing. A root directory becomes a node of the configured order, a plain root file becomes a
 * SingleFileNode, and anything else ends iteration at once. computeNext asks the top node for its
 * next file, pops exhausted nodes, and pushes a new node for each subdirectory it meets, so each
 * directory is emitted by its own node.
 */
package app.filewalk;

import kotlin.collections.AbstractIterator;
import kotlin.NoWhenBranchMatchedException;
import walk.WalkConfig;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Objects;

public final class FileTreeIterator extends AbstractIterator {

    public final ArrayDeque stack;
    public final WalkConfig config;

    public FileTreeIterator(WalkConfig config) {
        super();
        this.config = config;
        this.stack = new ArrayDeque();
        File root = config.root;

        if (root.isDirectory()) {
            DirectoryNode node = this.createNode(root);
            this.stack.push(node);
        } else if (root.isFile()) {
            this.stack.push(new SingleFileNode(Objects.requireNonNull(root)));
        } else {
            this.done(); // no more files
        }
    }

    @Override
    public final void computeNext() {
        File current;

        while (true) {
            ArrayDeque stack = this.stack;
            // peek returns null on an empty stack, which ends the walk.
            FileNode node = (FileNode) stack.peek();


            if (node != null) {
                current = node.next();
                if (current == null) {
                    stack.pop();
                    continue;
                }

                // A file is emitted when it is the node's own directory, is not a directory, or
                // the stack has hit Integer.MAX_VALUE. A subdirectory child is instead pushed and
                // later emitted by its own node. For d containing f, top-down yields d then f, and
                // bottom-up yields f then d.
                if (current.equals(node.file) || !current.isDirectory() || stack.size() >= Integer.MAX_VALUE) {
                    break;
                }

                stack.push(this.createNode(current));
                continue;

            }

            current = null;
            break;
        }

        if (current != null) {
            this.setNext(current); // value available
        } else {
            this.done(); // no more files
        }
    }

    public final DirectoryNode createNode(File file) {
        TraversalOrder order = this.config.order;
        // Ordinal 0 is TOP_DOWN and 1 is BOTTOM_UP, so the enum's declaration order matters here.
        switch (order.ordinal()) {
            case 0:
                return new TopDownDirectoryNode(Objects.requireNonNull(file));
            case 1:
                return new BottomUpDirectoryNode(Objects.requireNonNull(file));
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
