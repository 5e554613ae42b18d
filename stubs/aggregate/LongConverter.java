/* Stand-in for a Health Connect converter from a long aggregate (aggregate). Only ResultMapper kind 5, which nothing constructs, uses it. */
package aggregate;

public interface LongConverter {
    Object invoke(long value);
}
