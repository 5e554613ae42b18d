package app.connectivity

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.calendar.Reply
import com.nordato.whiteboard_app.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AuthorizationHandlerTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val dart = activity.flutterEngine.dartExecutor
    private val attempt = "0f8fad5b-d9cb-469f-a165-70867728950e"
    private val operation = "7c9e6679-7425-40de-944b-e07fc1f90ae7"

    private fun call(method: String, args: Any?) = Reply().also { dart.invokeMethod("whiteboard/connected-apps", method, args, it) }

    private fun authorize(url: String = "https://backend.composio.dev/link/abc") =
        call("authorize", mapOf("url" to url, "attemptId" to attempt))

    private fun callback(attemptId: String) = "twinlore-connect://connected-apps?attemptId=$attemptId&status=success"

    private fun review() = call("review", mapOf("operationId" to operation, "languageCode" to "en",
        "arguments" to mapOf("recipient_email" to "a@example.com", "subject" to "Hi", "is_html" to false)))

    @Test
    fun configureAuthorizeThroughBrowserAndReview() {
        assertEquals(listOf(null), call("configureContext", mapOf("contextId" to "0123456789abcdef0123456789abcdef")).values)
        assertEquals("0123456789abcdef0123456789abcdef", AuthorizationHandler.instanceRef!!.get()!!.contextId)

        val authorized = authorize()
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(Uri.parse("https://backend.composio.dev/link/abc"), browser.data)
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(callback(attempt))))
        assertEquals(listOf(mapOf("completed" to true, "url" to callback(attempt))), authorized.values)

        val reviewed = review()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(mapOf("status" to "confirmed", "operationId" to operation)), reviewed.values)
    }

    @Test
    fun staleCallbackIsIgnoredAndReturningWithoutItEndsTheAttempt() {
        val authorized = authorize()
        assertEquals(listOf("error:unavailable"), authorize().values)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(callback("11111111-2222-3333-4444-555555555555"))))
        assertEquals(emptyList<Any?>(), authorized.values)
        controller.pause().stop().restart().start().resume()
        assertEquals(listOf(mapOf("completed" to false)), authorized.values)
    }

    @Test
    fun rejectedArgumentsAndCancelledReview() {
        assertEquals(listOf("error:invalid_context"), call("configureContext", mapOf("contextId" to "0123456789ABCDEF0123456789ABCDEF")).values)
        assertEquals(listOf(mapOf("completed" to false)), authorize("http://backend.composio.dev/link").values)
        assertEquals(listOf(mapOf("completed" to false)), authorize("https://composio.dev.example.com/").values)
        assertEquals(listOf(mapOf("status" to "failed", "reason" to "unavailable")),
            call("review", mapOf("operationId" to "not-a-uuid", "arguments" to mapOf("a" to 1))).values)

        val backedOut = review()
        ShadowDialog.getLatestDialog().cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(mapOf("status" to "cancelled", "reason" to "user_cancelled", "operationId" to operation)), backedOut.values)
        val interrupted = review()
        assertEquals(listOf(null), call("cancel", null).values)
        assertEquals(listOf(mapOf("status" to "cancelled", "reason" to "interrupted")), interrupted.values)
        assertTrue(!ShadowDialog.getLatestDialog().isShowing)
    }
}
