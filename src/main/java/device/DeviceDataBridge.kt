/*
 * Declares members only: mutable state such as identity, the pending authorization and the health
 * job, plus operations; the two suspend functions must be called from a coroutine.
 */
package device

import android.app.Activity
import android.content.Context
import app.billing.DeviceDataPlugin
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * What the device-data method handler (bridge.WebViewBridge kind 7) needs of its plugin. Nothing in
 * the app registers that handler, and nothing implements this.
 */
interface DeviceDataBridge {
    interface Read {
        val query: Map<String, Any?>
    }

    val scope: CoroutineScope
    val activeRead: Read?
    var identity: Map<*, *>?
    val binding: Any?
    val attached: Boolean
    /**
     * Nullable and settable pair of a string and a MethodChannel.Result.
     */
    var pendingAuthorization: Pair<String, MethodChannel.Result>?
    var healthJob: Job?

    fun context(): Context

    fun cancelActive()

    fun stopKey(source: String): String

    fun read(query: Map<String, Any?>, result: MethodChannel.Result, resumed: Boolean)

    suspend fun reportPermissions(result: MethodChannel.Result)

    fun isAvailable(source: String): Boolean

    fun finishRead(read: Read, reply: Map<String, Any?>)

    fun authorizationStatus(source: String): String

    /**
     * Takes the Activity as an argument and, like reportPermissions, suspends.
     */
    suspend fun authorizeHealth(healthType: String?, result: MethodChannel.Result, activity: Activity)

    companion object {
        // Being a getter, each access rereads DeviceDataPlugin.supportedSources rather than
        // caching it.
        val sources get() = DeviceDataPlugin.supportedSources
    }
}
