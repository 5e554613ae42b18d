/* Stand-in for a photo-picker request (xb) that no registry serves: the requested item limit, or null. */
package xb;

public class PickerRequest {
    public Long limit;
}
