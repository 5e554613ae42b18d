/*
 * Describes a device by its type code, manufacturer and model, compared by value.
 */
package metadata

public data class Device(
    public val type: Int,
    public val manufacturer: String?,
    public val model: String?,
)
