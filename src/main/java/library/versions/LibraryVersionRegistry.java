package library.versions;

import java.util.HashSet;
import java.util.Set;

/** The library versions registered while the app runs; guarded by the set itself. */
public final class LibraryVersionRegistry {
    public final Set<LibraryVersion> entries = new HashSet<>();
}
