/*
 * Provides stateless static helpers in a companion, alongside an abstract base whose instance
 * members concrete subclasses must implement. Each helper works only on its arguments and the
 * running SDK level, and none of them touches the abstract members. Several helpers branch at API
 * 33 so that one call behaves consistently on older and newer devices. Validation failures are
 * routed through c3.ThrowHelper or o5.Preconditions and then end the helper with null, 0 or an
 * early return.
 */
package app.platform

import android.content.Context
import android.graphics.Bitmap
import android.webkit.WebView
import java.io.IOException
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.util.Collections
import androidx.core.app.NotificationManagerCompat
import androidx.webkit.internal.ApiFeature as ProviderFeature
import androidx.webkit.internal.WebViewFeatureInternal as ProviderFeatureRegistry
import vd.FrameSink
import xb.PickerRequest

abstract class PlatformUtils {
    companion object {
        /**
         * Returns exactly three strings in a fixed order: the throwable's toString, its class's
         * simple name, and a text joining the cause (or "null") with the full stack trace from
         * Log.getStackTraceString.
         */
        @JvmStatic
        fun describeThrowable(e: Throwable): java.util.ArrayList<String> {
            val result = java.util.ArrayList<String>(3)
            result.add(e.toString())
            result.add(e.javaClass.simpleName)
            result.add("Cause: " + e.cause + ", Stacktrace: " + android.util.Log.getStackTraceString(e))
            return result
        }
        /**
         * Checks only the first n elements and fails on the first null with a message such as "at
         * index 3". If n exceeds the array size and no null comes first, the loop ends in
         * ArrayIndexOutOfBoundsException.
         */
        @JvmStatic
        fun checkNotNullElements(n: Int, array: Array<Any?>) {
            for (i in 0 until n) {
                if (array[i] == null) {
                    // 9 is the length of "at index ", so the builder is sized exactly: index 12
                    // gives 9 + 2 = 11 chars.
                    val capacity = i.toString().length + 9
                    val t = java.lang.StringBuilder(capacity).append("at index ").append(i).toString()
                    throw NullPointerException(t)
                }
            }
        }
        /**
         * Removes every span of the same class that covers exactly start..end with
         * exclusive-exclusive flags, then attaches span there. Repeated calls on one range
         * therefore leave a single such span instead of stacking them. Spans of that class with
         * other bounds or flags are kept.
         */
        @JvmStatic
        fun setExclusiveSpan(builder: android.text.SpannableStringBuilder, span: Any, start: Int, end: Int) {
            val currentSpans = builder.getSpans(start, end, span.javaClass)
            for (existing in currentSpans) {
                if ((builder.getSpanStart(existing) == start) && (builder.getSpanEnd(existing) == end)
                        && (builder.getSpanFlags(existing) == android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)) {
                    builder.removeSpan(existing)
                }
            }
            builder.setSpan(span, start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        /**
         * Returns 0, the PERMISSION_GRANTED value, or PERMISSION_DENIED. Below API 33,
         * POST_NOTIFICATIONS is not a runtime permission, so the answer there is whether the app's
         * notifications are enabled. Every other case asks the context about the calling process's
         * pid and uid.
         */
        @JvmStatic
        fun checkPermissionGranted(context: Context, permission: String?): Int {
            if (permission != null) {
                val PERMISSION_GRANTED = 0
                return if (android.os.Build.VERSION.SDK_INT < 33
                        && android.text.TextUtils.equals(
                                android.Manifest.permission.POST_NOTIFICATIONS, permission)) {
                    val notificationManager = NotificationManagerCompat.from(context)
                    if (notificationManager.areNotificationsEnabled()) {
                        PERMISSION_GRANTED
                    } else {
                        android.content.pm.PackageManager.PERMISSION_DENIED
                    }
                } else {
                    context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid())
                }
            } else {
                // A null permission calls o5.Preconditions.warn and still reports 0, the granted
                // value.
                o5.Preconditions.warn("permission must be non-null")
                return 0
            }
        }
        @JvmStatic
        @Throws(IOException::class)
        fun decodeOrientedBitmap(data: ByteArray, n: Int, maxSize: Int): Bitmap {
            var options: android.graphics.BitmapFactory.Options? = null
            // A maxSize of -1 decodes at full size. Any other value first reads only the image
            // bounds to pick a sample size.
            if (maxSize != -1) {
                val decodeOptions = android.graphics.BitmapFactory.Options()
                decodeOptions.inJustDecodeBounds = true
                android.graphics.BitmapFactory.decodeByteArray(data, 0, n, decodeOptions)
                var longestSide = kotlin.math.max(decodeOptions.outWidth, decodeOptions.outHeight)
                decodeOptions.inJustDecodeBounds = false
                decodeOptions.inSampleSize = 1
                // Halves the sample until the longest side fits: 4000 px with maxSize 1000 goes to
                // 2000 at inSampleSize 2, then 1000 at inSampleSize 4, and stops.
                while (longestSide > maxSize) {
                    decodeOptions.inSampleSize *= 2
                    longestSide /= 2
                }
                options = decodeOptions
            }
            // Only the first n bytes are decoded, while the EXIF tags below are read from the
            // whole array. options is null on the full-size path, which BitmapFactory accepts.
            var decodedBitmap = android.graphics.BitmapFactory.decodeByteArray(data, 0, n, options)
            if (options != null) {
                options.inSampleSize = 1
            }
            if (decodedBitmap == null) {
                throw java.lang.IllegalStateException("Could not decode image data")
            } else {
                val exifReader: b1.ExifReader = java.io.ByteArrayInputStream(data).use { b1.ExifReader(it) }
                var exifOrientationNoException: Int
                val orientationN: b1.ExifValue? = exifReader.getTag("Orientation")
                // A missing Orientation tag, or one that fails to parse as a number, counts as 1,
                // which maps to no rotation.
                if (orientationN == null) {
                    exifOrientationNoException = 1
                } else {
                    exifOrientationNoException = try {
                        orientationN.toInt(exifReader.byteOrder)
                    } catch (caught: NumberFormatException) {
                        1
                    }
                }
                val rotationAngle: Int
                // EXIF orientations are grouped in pairs: 3 and 4 rotate by 180, 6 and 7 by 90,
                // and 5 and 8 by 270 degrees. Only the rotation is applied; 1, 2 or any other
                // value leave the bitmap as decoded.
                when (exifOrientationNoException) {
                    3, 4 -> {
                        rotationAngle = 180
                    }
                    6, 7 -> {
                        rotationAngle = 90
                    }
                    5, 8 -> {
                        rotationAngle = 270
                    }
                    else -> {
                        rotationAngle = 0
                    }
                }
                if (rotationAngle != 0) {
                    val matrix = android.graphics.Matrix()
                    matrix.postRotate(rotationAngle.toFloat())
                    // createBitmap with the rotation matrix returns a new bitmap. For 90 or 270
                    // degrees, width and height swap, so 300x200 becomes 200x300.
                    decodedBitmap = android.graphics.Bitmap.createBitmap(decodedBitmap, 0, 0,
                            decodedBitmap.width, decodedBitmap.height, matrix, false)
                }
                return decodedBitmap
            }
        }
        @JvmStatic
        fun hexToBytes(hex: String): ByteArray? {
            // Odd length or any non-hex char throws IllegalArgumentException. Either case is accepted,
            // e.g. "0aFF" -> [10, -1]. An empty string gives an empty array.
            if (hex.length % 2 == 0) {
                val result = ByteArray(hex.length / 2)
                for (i in result.indices) {
                    val firstSymbol = hex[2 * i]
                    val secondSymbol = hex[2 * i + 1]
                    val digit1 = java.lang.Character.digit(firstSymbol, 16)
                    val digit2 = java.lang.Character.digit(secondSymbol, 16)
                    if ((digit1 == -1) || (digit2 == -1)) {
                        c3.ThrowHelper.throwIllegalArgument("input is not hexadecimal")
                        return null
                    }
                    // The sum digit1 * 16 + digit2 ranges from 0 to 255, and toByte wraps anything
                    // above 127 to a negative value, so "80" gives -128.
                    result[i] = ((digit1 * 16) + digit2).toByte()
                }
                return result
            } else {
                c3.ThrowHelper.throwIllegalArgument("Expected a string of even length")
                return null
            }
        }
        @JvmStatic
        fun bytesToHex(bytes: ByteArray): String {
            val builder = kotlin.text.StringBuilder(2 * bytes.size)
            for (it in bytes) {
                // Masking with 255 turns the signed byte into 0..255, so -1 becomes 255 and prints
                // as "ff"; without the mask the division would give a negative index. The output
                // is always lowercase and twice the input length.
                val nonNegativeValue = it.toInt() and 255
                builder.append("0123456789abcdef"[nonNegativeValue / 16])
                builder.append("0123456789abcdef"[nonNegativeValue % 16])
            }
            return builder.toString()
        }
        @JvmStatic
        @Throws(ClassNotFoundException::class, IllegalAccessException::class, NoSuchMethodException::class,
                InvocationTargetException::class)
        /**
         * Loads the class through WebView's own class loader, calls its static no-argument
         * createWebViewProviderFactory with a null receiver, and casts the result. Reflection
         * failures propagate as the declared exceptions, and a result that is not an
         * InvocationHandler raises ClassCastException.
         */
        fun loadWebViewProviderFactory(): InvocationHandler {
            return Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", false,
                    WebView.getWebViewClassLoader()).getDeclaredMethod(
                    "createWebViewProviderFactory", *emptyArray<Class<*>>()).invoke(null)
                    as InvocationHandler
        }
        @JvmStatic
        fun resolvePickerLimit(request: PickerRequest): Int {
            val limit = request.limit
            val maxAvailableLimit: Int
            // The system maximum is read only where MediaStore.getPickImagesMaxLimit exists: API
            // 33, or API 30 and above with R extension level 2. Elsewhere the cap is
            // Int.MAX_VALUE, so any smaller requested limit passes through.
            if (android.os.Build.VERSION.SDK_INT >= 33 || ((android.os.Build.VERSION.SDK_INT >= 30)
                        && (android.os.ext.SdkExtensions.getExtensionVersion(android.os.Build.VERSION_CODES.R) >= 2))) {
                maxAvailableLimit = android.provider.MediaStore.getPickImagesMaxLimit()
            } else {
                maxAvailableLimit = kotlin.Int.MAX_VALUE
            }
            // A limit strictly below the maximum is kept; a null, equal or larger limit falls back
            // to the maximum. With a maximum of 100, a limit of 5 gives 5 and 250 gives 100.
            // toIntExact throws ArithmeticException only for a limit below Int.MIN_VALUE.
            val requestedLimit: Long? = if ((limit != null) && (limit < maxAvailableLimit)) {
                limit
            } else {
                null
            }
            return requestedLimit?.let(Math::toIntExact) ?: maxAvailableLimit
        }
        @JvmStatic
        fun isFeatureSupported(featureName: String): Boolean {
            val defaultFeature = ProviderFeatureRegistry.VISUAL_STATE_CALLBACK
            val allFeatures: Collection<ProviderFeature> = Collections.unmodifiableSet(ProviderFeature.values())
            val matchingFeatures = java.util.HashSet<ProviderFeature>()
            // Collects every feature whose public name matches, since the code allows more than
            // one to match. The name counts as supported if any match is supported by the
            // framework or by the WebView provider.
            for (feature in allFeatures) {
                if (feature.publicFeatureName == featureName) {
                    matchingFeatures.add(feature)
                }
            }
            if (!matchingFeatures.isEmpty()) {
                for (feature in matchingFeatures) {
                    if (feature.isSupportedByFramework() || feature.isSupportedByWebView()) {
                        return true
                    }
                }
                return false
            }
            // Unknown names throw a RuntimeException.
            c3.ThrowHelper.throwRuntime("Unknown feature " + featureName)
            return false
        }
        @JvmStatic
        fun copyStringMap(value: Any?, expectedKeys: List<String>): LinkedHashMap<String, String>? {
            // Null input returns null without any checks or warnings.
            if (value == null) {
                return null
            }
            if (value is Map<*, *>) {
                // The key sets are compared as sets, so the map must hold exactly expectedKeys
                // plus "navigation-v1" and "weather-attribution", in any order. A missing or extra
                // key fails, and duplicates in expectedKeys make no difference. A non-map value
                // goes to o5.Preconditions.warnNull instead.
                if (value.keys == (
                        expectedKeys + listOf("navigation-v1", "weather-attribution")).toSet()) {
                    val entries = value.entries
                    val capacity = entries.size
                    val result = LinkedHashMap<String, String>(if (capacity < 16) 16 else capacity)
                    var totalLength = 0L
                    for (entry in entries) {
                        val key = entry.key
                        val text = entry.value as? String
                        // A null or non-String value stops the copy and returns null after
                        // o5.Preconditions.warnNull, even when earlier entries were valid.
                        if (text != null) {
                            // Sizes are counted in UTF-8 bytes rather than characters, so "é"
                            // counts as 2. Two values of 5 MiB each pass the per-value check, but
                            // the running total reaches 10 MiB on the second value and fails.
                            val bytes = text.toByteArray(Charsets.UTF_8)
                            val length = bytes.size
                            // each value holds 1 byte to 6 MiB, all values together at most 8 MiB
                            if (1 <= length && length < 6291457) {
                                totalLength += length.toLong()
                                if (totalLength <= 8388608L) {
                                    // The result keeps the input map's iteration order.
                                    result.put(key as String, text)
                                    continue
                                }
                                c3.ThrowHelper.throwIllegalArgument("Failed requirement.")
                                return null
                            }
                            c3.ThrowHelper.throwIllegalArgument("Failed requirement.")
                            return null
                        }
                        o5.Preconditions.warnNull()
                        return null
                    }
                    return result
                } else {
                    c3.ThrowHelper.throwIllegalArgument("Failed requirement.")
                }
            } else {
                o5.Preconditions.warnNull()
            }
            return null
        }
        @JvmStatic
        fun registerExportedReceiver(context: Context, receiver: android.content.BroadcastReceiver,
                filter: android.content.IntentFilter, permission: String?): android.content.Intent? {

            // From API 33 the receiver is registered with RECEIVER_EXPORTED; earlier levels pass
            // no flags. The null handler means onReceive runs on the main thread. The returned
            // Intent is the first matching sticky broadcast, or null if there is none.
            return if (android.os.Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(receiver, filter, permission, null,
                        android.content.Context.RECEIVER_EXPORTED)
            } else {
                context.registerReceiver(receiver, filter, permission, null, 0)
            }
        }
        @JvmStatic
        fun requestPermissionsFiltered(activity: android.app.Activity, permissions: Array<String>,
                requestCode: Int) {
            // Holds the indexes of POST_NOTIFICATIONS entries to drop below API 33, where that
            // permission is not requested at runtime.
            val result = java.util.HashSet<Int>()
            for (i in permissions.indices) {
                // Any null or empty entry ends the method before anything is requested, after
                // c3.ThrowHelper.throwIllegalArgument is called with a message listing the whole
                // array.
                if (android.text.TextUtils.isEmpty(permissions[i])) {
                    c3.ThrowHelper.throwIllegalArgument("Permission request for permissions " +
                        java.util.Arrays.toString(permissions) + " must not contain null or empty values")
                    return
                } else {
                    if ((android.os.Build.VERSION.SDK_INT < 33)
                            && android.text.TextUtils.equals(permissions[i], "android.permission.POST_NOTIFICATIONS")) {
                        result.add(i)
                    }
                }
            }
            val notFoundIndices = result.size
            val filteredPermissions: Array<out String?> = if (notFoundIndices > 0) {
                // If every entry was dropped, no request is made at all.
                if (notFoundIndices == permissions.size) {
                    return
                }
                var repackedIndices = 0
                // The remaining entries are packed in their original order, so ["CAMERA",
                // POST_NOTIFICATIONS, "RECORD_AUDIO"] on API 32 becomes ["CAMERA",
                // "RECORD_AUDIO"].
                val result2 = arrayOfNulls<String>(permissions.size - notFoundIndices)
                for (i in permissions.indices) {
                    if (!result.contains(i)) {
                        result2[repackedIndices++] = permissions[i]
                    }
                }
                result2
            } else {
                permissions
            }
            activity.requestPermissions(filteredPermissions, requestCode)
        }
    }

    /**
     * None of the companion helpers call these abstract members; concrete subclasses must
     * implement every one of them.
     */
    abstract fun fillList(list: java.util.ArrayList<Any?>)

    abstract fun getStartTime(): Long

    abstract fun getElapsedTime(): Long

    abstract fun isActive(): Boolean

    abstract fun start()

    abstract fun stop()

    abstract fun reset()

    /**
     * seekTo takes a Long, while setVolume, setRate and setPosition take doubles. Units and ranges
     * are left to each implementation.
     */
    abstract fun seekTo(n: Long)

    abstract fun setVolume(n: Double)

    abstract fun setRate(n: Double)

    abstract fun setPosition(a: Double, b: Double)

    @Throws(IOException::class)
    abstract fun encodeFrame(frame: Int, maxFrame: String, width: Int, height: Int, scaleFactor: Int, dest: FrameSink)

    abstract fun release()

    /**
     * writeBytes, readBatch and writeBatch each return an Int and are declared to throw Exception,
     * so Java callers must catch or declare it.
     */
    @Throws(Exception::class)
    abstract fun writeBytes(otherBytes: ByteArray): Int

    @Throws(Exception::class)
    abstract fun readBatch(batch: java.util.ArrayList<Any?>): Int

    @Throws(Exception::class)
    abstract fun writeBatch(batch: java.util.ArrayList<Any?>): Int
}
