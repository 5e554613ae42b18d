package app.whiteboard

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * The native overlay inside the host WebView: holds the page WebView and the map views. Its
 * [holes] are in px, where Flutter content lies over the page: they are not drawn, and a
 * touch that starts in one passes through.
 */
class MapHostView(context: Context) : FrameLayout(context) {
    var holes: List<RectF> = emptyList()

    override fun dispatchDraw(canvas: Canvas) {
        canvas.save()
        holes.forEach { canvas.clipOutRect(it) }
        super.dispatchDraw(canvas)
        canvas.restore()
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean =
        if (event.actionMasked == MotionEvent.ACTION_DOWN && holes.any { it.contains(event.x, event.y) }) false
        else super.dispatchTouchEvent(event)
}
