package app.whiteboard

import android.widget.FrameLayout
import app.geometry.FrameOps

/**
 * The page's map slots: one [WhiteboardMapView] per slot `{id, frame, params}` that the page
 * reports (frames in CSS px of the page), laid over the page in [overlay] while the page is shown.
 */
class PageBridge(
    val overlay: MapHostView,
    val loadAsset: (String) -> String,
    val callbacks: BridgeCallback,
    val eventSink: BridgeCallback,
) {
    val mapViews = LinkedHashMap<String, WhiteboardMapView>()
    var slots: List<Any?> = emptyList()
    var access: MapAccess? = null
    /** Slots shown as the placeholder for want of access; they are rebuilt once access comes. */
    val pendingSlots = HashSet<String>()
    var interactive = false
    var active = false

    fun updateSlots(newSlots: List<*>) {
        slots = newSlots.toList()
        if (!active) return
        val density = overlay.resources.displayMetrics.density
        val wanted = LinkedHashMap<String, Pair<android.graphics.RectF, Map<String, Any?>>>()
        for (slot in newSlots) {
            val entry = slot as? Map<*, *> ?: continue
            val id = (entry["id"] as? String)?.takeIf { Regex("[a-zA-Z0-9_-]{1,64}").matches(it) } ?: continue
            val frame = FrameOps.toRectF(entry["frame"]) ?: continue
            val params = (entry["params"] as? Map<*, *> ?: emptyMap<String, Any?>()).entries.filter { it.key is String }.associate { it.key as String to it.value }
            wanted[id] = frame to params
        }
        // Views of slots that are gone, or built under other access than the current, are disposed.
        mapViews.entries.removeAll { (id, view) ->
            val stale = id !in wanted || view.config !== access
            if (stale) { view.dispose(); pendingSlots.remove(id) }
            stale
        }
        for ((id, slot) in wanted) {
            val (frame, params) = slot
            val view = mapViews[id] ?: WhiteboardMapView(overlay, params, access, loadAsset, id, callbacks, eventSink).also {
                mapViews[id] = it
                if (access == null) pendingSlots.add(id)
                it.webView.setOnTouchListener { _, _ -> !interactive }
            }
            if (view.params["route"] != params["route"]) view.routeVersion++
            view.params = params
            view.webView.layoutParams = FrameLayout.LayoutParams((frame.width() * density).toInt(), (frame.height() * density).toInt()).apply {
                leftMargin = (frame.left * density).toInt(); topMargin = (frame.top * density).toInt()
            }
            view.updateRouteAndMarker()
        }
    }
}

/**
 * Kind 0 opens a map provider link that the user followed: Dart gets externalLink. Kind 1 hands a
 * checked map event of a slot to Dart as mapEvent.
 */
class BridgeCallback(val host: WhiteboardHtmlHost, val kind: Int) : (String) -> Unit, (WhiteboardMapView, Map<String, Any?>) -> Unit {
    override fun invoke(url: String) {
        if (host.interactive) host.sendToHost("externalLink", mapOf("url" to url))
    }

    override fun invoke(mapView: WhiteboardMapView, event: Map<String, Any?>) {
        if (host.pageBridge?.mapViews?.get(mapView.viewId) === mapView) host.sendToHost("mapEvent", mapOf("slot" to mapView.viewId, "value" to event))
    }
}
