package app.whiteboard

/**
 * A map grant from "map-access": the provider key, the service URL (requests under it are let
 * through), and when it ends, in ms since the epoch.
 */
class MapAccess(val publicKey: String, val serviceUrl: String, val expiresAt: Double)

/** Device request types that only the Apple devices serve: answered "unavailable" here. */
object AppleDeviceRequests {
    val types = setOf("whiteboard:device-connect", "whiteboard:device-context-request")
}
