/* Stand-in for a Health Connect aggregate metric (aggregate) that no registry serves in this form: its value converter and metric key. Only ResultMapper kind 5, which nothing constructs, uses it. */
package aggregate;

public class CoordinateSystem {
    public Object converter;
    public String key;

    public String key() {
        return key;
    }
}
