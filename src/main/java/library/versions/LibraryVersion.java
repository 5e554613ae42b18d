/*
 * Immutable pairing of a library name and version with value equality over both fields, so
 * instances work as set elements and hash keys.
 */
package library.versions;

import checks.Preconditions;
import text.TemplateStrings;

/**
 * Exist to encapsulate a library's name and version together
 */
public final class LibraryVersion {

    public final String libraryName;

    public final String version;

    public LibraryVersion(
            String libraryName,
            String version) {
        this.libraryName = libraryName;
        // A null version is rejected; throw null raises a NullPointerException should throwNull
        // return normally.
        if (version == null) {
            Preconditions.throwNull("Null version");
            throw null;
        }
        this.version = version;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj instanceof LibraryVersion) {
            LibraryVersion it = (LibraryVersion) obj;
            return this.libraryName.equals(it.libraryName)
                    && this.version.equals(it.version);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Multiplication binds tighter than XOR, so this is ((nameHash ^ 1000003) * 1000003) ^
        // versionHash, using the same two fields as equals.
        return (libraryName.hashCode() ^ 1000003) * 1000003 ^ version.hashCode();
    }

    @Override
    public final String toString() {
        return TemplateStrings.appendToString(
                new StringBuilder("LibraryVersion{libraryName=").append(libraryName).append(", version="),
                version, "}");
    }
}
