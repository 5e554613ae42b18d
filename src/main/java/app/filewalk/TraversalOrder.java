package app.filewalk;

/**
 * Declaration order matters: FileTreeIterator.createNode switches on the ordinal.
 */
public enum TraversalOrder {
    TOP_DOWN,
    BOTTOM_UP;
}
