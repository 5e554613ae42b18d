package text;

/** String template pieces. */
public final class TemplateStrings {
    private TemplateStrings() {
    }

    /** Appends the value and the suffix and returns the whole text. */
    public static String appendToString(StringBuilder builder, String value, String suffix) {
        return builder.append(value).append(suffix).toString();
    }
}
