/*
 * Watches touches on the overlay view to detect short taps, and reports each touch-down to the
 * host as an "activation" message. The shared downPoint holds the gesture's start position. A move
 * beyond touchSlopPx, a second pointer or a cancel clears it. On release, host.lastTapTime is set
 * only if the point survived, the press was shorter than the long-press timeout and the map is
 * still shown.
 */
package app.whiteboard

import android.graphics.PointF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import app.whiteboard.MapHostView as WhiteboardOverlayView

class PageTouchListener(
    val host: WhiteboardHtmlHost,
    val downPoint: Ref.ObjectRef<PointF?>,
    val touchSlopPx: Float,
    val view: WhiteboardOverlayView,
) : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                host.lastTouchDownTime = SystemClock.uptimeMillis()
                host.sendToHost("activation", emptyMap())
            }
        }

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A new gesture starts: forget any earlier tap.
                host.lastTapTime = 0L
                // The start point is recorded only while the map is presented, interactive and
                // visible; otherwise null means no tap can be recognised in this gesture.
                downPoint.element =
                    if (host.presented && host.interactive && host.visible) PointF(event.x, event.y) else null
            }
            MotionEvent.ACTION_MOVE -> {
                val origin = downPoint.element
                // Either axis exceeding the slop cancels the tap. With a slop of 8, moving from x
                // 10 to 19 (distance 9) drops the tap even if the finger later returns.
                if (origin != null &&
                    (abs(origin.x - event.x) > touchSlopPx || abs(origin.y - event.y) > touchSlopPx)
                ) {
                    downPoint.element = null
                }
            }
            MotionEvent.ACTION_UP -> {
                val origin = downPoint.element
                if (origin != null &&
                    abs(origin.x - event.x) <= touchSlopPx && abs(origin.y - event.y) <= touchSlopPx &&
                    event.eventTime - event.downTime < ViewConfiguration.getLongPressTimeout() &&
                    host.presented && host.interactive && host.visible && view.isAttachedToWindow
                ) {
                    // A short tap within the slop with the map on screen: record when it ended.
                    host.lastTapTime = event.eventTime
                }
                downPoint.element = null
            }
            MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_CANCEL -> {
                host.lastTapTime = 0L
                downPoint.element = null
            }
        }

        // Consume touches while the map is not interactive
        return !host.interactive
    }
}
