/*
 * Packs several unrelated callbacks into one function object. The constructor's kind picks a
 * branch, first and second carry that branch's captured values, and the invoked argument supplies
 * the result being reacted to. The branches answer a JavaScript prompt, unschedule a handler
 * callback, start a sign-in flow through a hidden activity, build a contact record from cursors,
 * convert an aggregation value, or wrap a named script in a script tag. If kind and the captured
 * types do not match, the mismatch shows up as a ClassCastException only when the function is
 * invoked.
 */
package app.webview

import aggregate.CoordinateSystem
import aggregate.DoubleConverter
import aggregate.LongConverter
import androidx.health.connect.client.aggregate.AggregationResult as QueryResult
import android.app.PendingIntent
import android.content.Intent
import android.database.Cursor
import android.os.CancellationSignal
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds
import android.webkit.JsPromptResult
import androidx.credentials.playservices.controllers.identityauth.HiddenActivity
import androidx.lifecycle.e0_2
import cancellation.CancelChecker
import app.billing.CalendarContactsQuery
import handler.HandlerHolder
import identity.SignInResult
import intents.IntentLauncher
import logging.ThrowHelper
import signin.SignInRequest
import signinintent.IntentRequest
import tasks.CallbackRunnable
import app.whiteboard.WhiteboardHtmlHost
import app.webview.AsyncResult as PromptResult
import java.util.LinkedHashMap

/**
 * first and second must have the types that the chosen kind casts them to; they are read again on
 * every invoke, so one instance can be invoked repeatedly.
 */
internal class ResultMapper<T, R>(
    private val kind: Int,
    private val first: Any?,
    private val second: Any?
) : (T) -> R {

    /**
     * The cast to R is unchecked, so a branch returning an unexpected type fails only where the
     * caller uses the value.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: T): R = map(value) as R

    private fun map(value: Any?): Any? {
        when (kind) {
            0 -> {
                val handler = first as  FileChooserHandler
                val prompt = second as  JsPromptResult
                val result = value as  PromptResult
                // A failed result is sent to the registrar's error reporting instead of answering
                // the prompt; the !! requires every failed result to carry an error.
                if (result.failed) {
                    handler.bridge.registrar.reportError(result.error!!)
                } else {
                    // A null payload cancels the prompt and a non-null string confirms it as the
                    // answer; non-string data throws ClassCastException.
                    val data = result.data as String?
                    if (data != null) prompt.confirm(data)
                    else prompt.cancel()
                }
                return null
            }
            1 -> {
                val holder = first as  HandlerHolder
                val callback = second as  CallbackRunnable
                // Drops any pending posts of this runnable from the holder's handler; the incoming
                // value is not used.
                holder.handler.removeCallbacks(callback)
                return kotlin.Unit
            }
            2 -> {
                val signal = first as  CancellationSignal
                val request = second as  SignInRequest
                val context = request.context
                val resp = value as  SignInResult?
                if (CancelChecker.isCancelled(signal)) return kotlin.Unit
                val intent = Intent(context, HiddenActivity::class.java)
                IntentLauncher.launch(request.receiver, intent, "BEGIN_SIGN_IN")
                // The pending intent from the sign-in result travels to the hidden activity as an
                // extra; a null result throws NullPointerException here.
                intent.putExtra("EXTRA_FLOW_PENDING_INTENT", resp!!.pendingIntent)
                try {
                    context.startActivity(intent)
                } catch (e: Exception) {
                    // A failed startActivity is not rethrown; the request's executor runs a task
                    // built from the request and the number 21 instead.
                    if (!CancelChecker.isCancelled(signal)) request.executor().execute(e0_2(request, 21))
                }
                return kotlin.Unit
            }
            // Same flow as kind 2, but the value already is the PendingIntent, the launch is
            // tagged SIGN_IN_INTENT, and failure passes 24.
            3 -> {
                val signal = first as  CancellationSignal
                val request = second as  IntentRequest
                val context = request.context
                val pi = value as  PendingIntent
                if (CancelChecker.isCancelled(signal)) return kotlin.Unit
                val intent = Intent(context, HiddenActivity::class.java)
                IntentLauncher.launch(request.receiver, intent, "SIGN_IN_INTENT")
                intent.putExtra("EXTRA_FLOW_PENDING_INTENT", pi)
                try {
                    context.startActivity(intent)
                } catch (e: Exception) {
                    if (!CancelChecker.isCancelled(signal)) request.executor().execute(e0_2(request, 24))
                }
                return kotlin.Unit
            }
            4 -> {
                val query = first as  CalendarContactsQuery
                val fields = second as  List<*>
                val cursor = value as  Cursor
                // The contact's _ID must be non-null; it becomes the id entry and the first
                // selection argument of the data query.
                val contactId =
                    CalendarContactsQuery.column(cursor, ContactsContract.Contacts._ID)!!
                val result: LinkedHashMap<String, Any?> =
                    LinkedHashMap<String, Any?>()
                // LinkedHashMap keeps insertion order: id, sdk, the optional name, then each data
                // field in the order it is first seen.
                result.put("id", contactId)
                result.put("sdk", "android.provider.ContactsContract")
                if (fields.contains("name")) {
                    result.put(
                        "name",
                        CalendarContactsQuery.column(cursor, ContactsContract.Contacts.DISPLAY_NAME)
                    )
                }
                val array: MutableMap<String, MutableList<Any?>> =
                    LinkedHashMap<String, MutableList<Any?>>()
                // Maps each data MIME type to its output key; only keys named in fields are
                // queried, so a field list without any of them skips the second query.
                val fieldsByMimeType = mapOf(
                    CommonDataKinds.Email.CONTENT_ITEM_TYPE to "emails",
                    CommonDataKinds.Phone.CONTENT_ITEM_TYPE to "phones",
                    CommonDataKinds.Organization.CONTENT_ITEM_TYPE to "organization",
                    CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE to "addresses",
                    CommonDataKinds.Event.CONTENT_ITEM_TYPE to "birthday",
                    CommonDataKinds.Website.CONTENT_ITEM_TYPE to "urls",
                )
                val requestedMimeTypes = fieldsByMimeType.filterValues { fields.contains(it) }
                if (requestedMimeTypes.isNotEmpty()) {
                    // One placeholder per requested MIME type, for example fields emails and
                    // phones give CONTACT_ID=? AND MIMETYPE IN (?, ?) with arguments contactId,
                    // the email type and the phone type.
                    val rawContactsCursor = query.resolver.query(
                        ContactsContract.Data.CONTENT_URI,
                        arrayOf(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.Data.DATA1,
                            ContactsContract.Data.DATA2,
                            ContactsContract.Data.DATA3,
                            ContactsContract.Data.DATA4,
                        ),
                        "${ContactsContract.Data.CONTACT_ID}=? AND ${ContactsContract.Data.MIMETYPE} IN (" +
                            requestedMimeTypes.keys.joinToString { "?" } + ")",
                        arrayOf(contactId) +
                            requestedMimeTypes.keys.toTypedArray(),
                        ContactsContract.Data._ID + " ASC",
                        query.cancelSignal
                    )
                    if (rawContactsCursor == null) {
                        // A null cursor is passed to ThrowHelper with the key
                        // provider_returned_no_cursor, and the branch yields null rather than a
                        // partial map.
                        ThrowHelper.throwIllegalState("provider_returned_no_cursor")
                        return null
                    }
                    // use closes the data cursor even when throwIfCanceled throws
                    // OperationCanceledException partway through the rows.
                    rawContactsCursor.use {
                        while (rawContactsCursor.moveToNext()) {
                            query.cancelSignal.throwIfCanceled()
                            val field = requestedMimeTypes[CalendarContactsQuery.column(rawContactsCursor, ContactsContract.Data.MIMETYPE)]
                                ?: continue
                            val type = CalendarContactsQuery.column(rawContactsCursor, ContactsContract.Data.DATA2)
                            // Only events whose DATA2 equals TYPE_BIRTHDAY as a decimal string
                            // count as birthday entries; other event rows are dropped.
                            if (field == "birthday" && type != CommonDataKinds.Event.TYPE_BIRTHDAY.toString()) {
                                continue
                            }
                            // A field's list is created on its first matching row, so fields with
                            // no rows are absent from the result rather than empty.
                            val item = array.getOrPut(field) {
                                mutableListOf()
                            }
                            // title is read from DATA4 only for organization rows and is null for
                            // every other field.
                            item += mapOf(
                                "value" to CalendarContactsQuery.column(rawContactsCursor, ContactsContract.Data.DATA1),
                                "type" to type,
                                "label" to CalendarContactsQuery.column(rawContactsCursor, ContactsContract.Data.DATA3),
                                "title" to CalendarContactsQuery.column(rawContactsCursor, ContactsContract.Data.DATA4).takeIf { field == "organization" },
                            )
                        }
                    }
                }
                result.putAll(array)
                return result
            }
            5 -> {
                val metric = first as  CoordinateSystem
                val transform = second as  (Any?) -> Any?
                val aggregations = value as  QueryResult
                // The converter type decides which map is read: LongConverter reads longValues and
                // DoubleConverter reads doubleValues, both keyed by metric.key().
                val converter = metric.converter
                // A missing key yields null, and then transform is never invoked.
                val aggValue: Any? = when (converter) {
                    is LongConverter -> aggregations.longValues[metric.key()]?.let { converter.invoke(it) }
                    is DoubleConverter -> aggregations.doubleValues[metric.key()]?.let { converter.invoke(
                        it) }
                    else -> throw NoWhenBranchMatchedException()
                }

                return aggValue?.let {
                    transform.invoke(aggValue)
                }
            }
            else -> {
                // A supplied map takes precedence: the asset name plus .js is loaded only when the
                // map is null or holds no non-null entry for the name.
                val map = first as  Map<String, String?>?
                val host = second as  WhiteboardHtmlHost
                val name = value as  String

                // The case-insensitive replacement keeps embedded code from closing the
                // surrounding tag early; x='</SCRIPT>' becomes x='<\/script>', since the
                // replacement text is inserted as written.
                val script = (map?.get(name) ?: host.asset(name + ".js"))
                    ?.replace(
                        "</script",
                        "<\\/script",
                        ignoreCase = true
                    )


                // If neither the map nor the asset yields a script, !! throws NullPointerException
                // instead of producing an empty tag.
                return "<script>" + script!! + "</script>"
            }
        }
    }
}
