/* Stand-in for Media3 (its subtitle and track-selection internals are not public): accepts values. */
package androidx.media3.common.util;

public interface Consumer<T> {
    void accept(T t);
}
