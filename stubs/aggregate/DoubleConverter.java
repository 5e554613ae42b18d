/* Stand-in for a Health Connect converter from a double aggregate (aggregate). Only ResultMapper kind 5, which nothing constructs, uses it. */
package aggregate;

public interface DoubleConverter {
    Object invoke(double value);
}
