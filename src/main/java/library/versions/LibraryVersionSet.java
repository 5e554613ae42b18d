/*
 * Pairs a fixed description, formatted once from the libraries passed at construction, with a
 * shared registry that is read afresh on every describe call and appended after the description.
 */
package library.versions;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public final class LibraryVersionSet {

    public final String description;

    public final LibraryVersionRegistry versions;

    public LibraryVersionSet(Set<LibraryVersion> libraries, LibraryVersionRegistry versions) {
        this.description = formatLibraries(libraries);
        this.versions = versions;
    }

    /**
     * Joins entries as name/version with single spaces in the set's iteration order and no
     * trailing space; for example, core 1.0 and ui 2.1 give core/1.0 ui/2.1, and an empty set
     * gives an empty string.
     */
    public static String formatLibraries(Set<LibraryVersion> libs) {
        final StringBuilder builder = new StringBuilder();
        final Iterator<LibraryVersion> iterator = libs.iterator();
        while (iterator.hasNext()) {
            final LibraryVersion lib = iterator.next();
            builder.append(lib.libraryName)
                    .append('/')
                    .append(lib.version);
            if (iterator.hasNext()) {
                builder.append(' ');
            }
        }
        return builder.toString();
    }

    public final String describe() {
        final LibraryVersionRegistry registry = this.versions;
        // Snapshot the registered versions under the registry's lock
        Set<LibraryVersion> snapshot;
        synchronized (registry.entries) {
            snapshot = Collections.unmodifiableSet(new LinkedHashSet<>(registry.entries));
        }
        // With nothing registered, the fixed description is returned alone; otherwise a second
        // snapshot is formatted and joined to it with one space.
        if (snapshot.isEmpty()) return description;
        Set<LibraryVersion> current;
        synchronized (registry.entries) {
            current = Collections.unmodifiableSet(new LinkedHashSet<>(registry.entries));
        }
        return description
                + ' '
                + formatLibraries(current);
    }
}
