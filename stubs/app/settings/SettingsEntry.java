/* Stand-in (compile only): the value that DefaultValueFactory's unreached default kind creates; only its kind is known. */
package app.settings;

public final class SettingsEntry {
    public final int kind;

    public SettingsEntry(int kind) {
        this.kind = kind;
    }
}
