/*
 * Packs one of two deferred jobs into a single Runnable, chosen by kind. Kinds 0 to 2 finish a
 * pending photo save on FilePreviewPlugin. Any other kind, which the first constructor sets as 3,
 * runs a connectivity-dependent step for the uploader and then always runs done. The fields are
 * typed Any? and cast back in run, so each constructor must fill them with the types its branch
 * expects.
 */
package app.filereader

import android.content.Context
import android.net.ConnectivityManager
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref
import tasks.ChannelTask

class ActionRunnable : Runnable {
    val kind: Int
    /**
     * Holds either the FilePreviewPlugin or the uploader; subject, callback and sequence likewise
     * change meaning with kind.
     */
    val owner: Any?
    val subject: Any?
    val callback: Any?
    val sequence: Int

    constructor(
        uploader: bb.c_2,
        transportContext: l6.i_2,
        attempt: Int,
        done: Runnable
    ) {
        kind = 3
        owner = uploader
        subject = transportContext
        sequence = attempt
        callback = done
    }

    constructor(
        plugin: FilePreviewPlugin,
        saved: Ref.BooleanRef,
        result: MethodChannel.Result,
        generation: Int,
        kind: Int
    ) {
        this.kind = kind
        this.owner = plugin
        this.subject = saved
        this.callback = result
        this.sequence = generation
    }

    override fun run() {
        when (kind) {
            0, 1, 2 -> {
                val plugin = owner as FilePreviewPlugin
                val saved = subject as Ref.BooleanRef
                val result = callback as MethodChannel.Result
                // Kind 0 passes no error code, so finishSave can report success; kind 1 reports a
                // permission denial and kind 2 a generic save failure.
                val code = when (kind) {
                    0 -> null
                    1 -> "photo_permission_denied"
                    else -> "photo_save_failed"
                }
                // sequence here is the generation captured when the save started; finishSave drops
                // the reply if the plugin has since been disposed or reattached.
                FilePreviewPlugin.finishSave(plugin, code, saved, result, sequence)
            }

            else -> {
            val uploader = owner as bb.c_2
            val transportContext = subject as l6.i_2
            val attempt = sequence
            val done = callback as Runnable
            val guard = uploader.h as s6.f_2
            // If any step below throws t6.a_2, the catch calls G on uploader.f with attempt plus
            // one (attempt 2 becomes 3) and false.
            try {
                guard.f(
                    r6.e_2(
                        uploader.e as s6.f_2,
                        1
                    )
                )
                // A missing active network counts as disconnected, because the null-safe chain
                // then yields null and null == true is false.
                val connected =
                    ((uploader.b as Context).getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                        .activeNetworkInfo
                        ?.isConnected ==
                            true
                if (connected) {
                    uploader.h(transportContext, attempt)
                } else {
                    // Without a connection, h is not called; the same uploader, attempt and
                    // context go into a ChannelTask passed to guard.f instead.
                    guard.f(
                        ChannelTask(
                            uploader,
                            attempt,
                            1,
                            transportContext
                        )
                    )
                }
            } catch (_: t6.a_2) {
                (uploader.f as m8.m_2).G(transportContext, attempt + 1, false)
            } finally {
                // Runs whether the step succeeded, was deferred or threw, so done is never skipped
                // on this branch.
                done.run()
            }
        }
        }
    }
}
