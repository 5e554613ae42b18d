package app.geometry

import android.graphics.RectF

/** Frames as the Dart side sends them: `{x, y, width, height}` in logical pixels. */
object FrameOps {
    /** Null unless all four are finite numbers and the size is not negative. */
    fun toRectF(value: Any?): RectF? {
        val map = value as? Map<*, *> ?: return null
        val (x, y, width, height) = listOf("x", "y", "width", "height").map { (map[it] as? Number)?.toFloat()?.takeIf(Float::isFinite) ?: return null }
        if (width < 0f || height < 0f) return null
        return RectF(x, y, x + width, y + height)
    }
}
