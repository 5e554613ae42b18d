/*
 * Reads contacts and calendar data from the Android content providers and turns each row into a
 * string-keyed map, handed to buildStatusMap with a status such as ready, no_data, failed or
 * unavailable. readContacts and readCalendars check the request map q and build a URI, projection,
 * selection and sort order. Most branches hand these to queryPage, which clamps offset and limit,
 * walks the cursor, and cuts the page by row count and by serialized size. Contact filters by
 * group, or by email or phone text, first collect contact ids through queryContactIds and then
 * narrow the contacts query with an IN clause. Every provider call uses the one resolver and
 * cancellation signal held by the instance.
 */
package app.billing

import android.content.ContentResolver
import android.content.ContentUris
import android.database.Cursor
import android.net.Uri
import android.os.CancellationSignal
import android.provider.CalendarContract
import android.provider.ContactsContract
import app.logging.Logger
import app.media.MediaHelper.buildStatusMap
import java.time.Instant
import org.json.JSONArray

/**
 * Holds the resolver and the cancellation signal that every query receives; the row loops call
 * throwIfCanceled, so cancelling the signal makes them throw OperationCanceledException.
 */
internal class CalendarContactsQuery(
    val resolver: ContentResolver,
    val cancelSignal: CancellationSignal
) {
    /**
     * Dispatches on q["operation"]. groups and containers list grouping data; contacts, contact
     * and search return contact records; anything else is unavailable. The contact branches also
     * return the request under "query".
     */
    fun readContacts(q: LinkedHashMap<String, Any?>): Map<String, Any?> {
        // Groups are paged straight from the provider, skipping rows flagged deleted, in id order
        // so offsets stay stable between pages.
        if (q["operation"] == "groups") return queryPage(
            q,
            ContactsContract.Groups.CONTENT_URI,
            arrayOf(ContactsContract.Groups._ID, ContactsContract.Groups.TITLE),
            "deleted=0",
            sortOrder = "${ContactsContract.Groups._ID} ASC"
        ) { cursor ->
            sortedMapOf(
                "id" to column(cursor, ContactsContract.Groups._ID),
                "title" to column(cursor, ContactsContract.Groups.TITLE),
                "sdk" to ContactsContract::class.qualifiedName
            )
        }
        // Accounts come from raw contacts, one row per raw contact, so an account repeats; sorting
        // by type and then name puts its repeats next to each other for the dedupe below.
        if (q["operation"] == "containers") {
            // Same clamps as queryPage, but here offset counts distinct accounts, not cursor rows.
            val offset = (q["offset"] as? Number)?.toInt()?.coerceAtLeast(0)?.coerceAtMost(100_000) ?: 0
            val limit = (q["limit"] as? Number)?.toInt()?.coerceIn(1, 200) ?: 50
            val containers = mutableListOf<Map<String, Any?>>()
            var scanned = 0
            var previous: Pair<String?, String?>? = null
            resolver.query(
                ContactsContract.RawContacts.CONTENT_URI,
                arrayOf(ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE),
                "${ContactsContract.RawContacts.DELETED}=0",
                null,
                "${ContactsContract.RawContacts.ACCOUNT_TYPE} ASC,${ContactsContract.RawContacts.ACCOUNT_NAME} ASC",
                cancelSignal
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    cancelSignal.throwIfCanceled()
                    val type = column(cursor, ContactsContract.RawContacts.ACCOUNT_TYPE)
                    val name = column(cursor, ContactsContract.RawContacts.ACCOUNT_NAME)
                    val account = type to name
                    // Comparing only with the previous account removes duplicates solely because
                    // of the sort order.
                    if (account == previous) continue
                    // Skipped accounts still update previous, so their repeats are not counted
                    // again. Example: offset 2 over A,A,B,C skips A and B and starts the page at
                    // C.
                    if (scanned++ < offset) {
                        previous = account
                        continue
                    }
                    // A full page followed by one more distinct account means a next page exists,
                    // so nextOffset is set only then. Example: limit 50 over 51 accounts gives
                    // nextOffset 50; exactly 50 accounts end the loop with no nextOffset.
                    if (containers.size == limit) return buildStatusMap(q, "ready", containers, nextOffset = offset + containers.size)
                    containers += mapOf(
                        "accountName" to name,
                        "accountType" to type,
                        "sdk" to "android.provider.ContactsContract"
                    )
                    previous = account
                }
            } ?: return buildStatusMap(q, "failed", reason = "provider_returned_no_cursor")
            return buildStatusMap(q, if (containers.isEmpty()) "no_data" else "ready", containers)
        }
        if (q["operation"] !in listOf("contacts", "contact", "search")) return buildStatusMap(q, "unavailable")
        // Only "emails" and "phones" are checked below. Each record keeps both keys, set to null
        // when not requested, and the display name is always read.
        val fields = (q["fields"] as? List<*>)?.filterIsInstance<String>() ?: listOf("name", "emails", "phones")
        val selections = mutableListOf<String>()
        val arguments = mutableListOf<String>()
        if (q["operation"] == "contact") {
            val values = q["contactIds"] as? List<*> ?: return buildStatusMap(q, "failed")
            // Entries that are not strings of a long are dropped. Printing the parsed long
            // normalizes each id, so "007" becomes "7".
            val ids = values.mapNotNull {
                val id = it as? String ?: return@mapNotNull null
                id.toLongOrNull()?.toString()
            }
            // A dropped entry makes the sizes differ, so a missing or empty list, any bad entry,
            // or more than 100 ids fails the request.
            if (ids.isEmpty() || ids.size != values.size || ids.size > 100) return buildStatusMap(q, "failed")
            selections += "${ContactsContract.Contacts._ID} IN (${ids.joinToString { "?" }})"
            arguments += ids
        }
        // When set, matchedIds limits the contacts query to those ids; null means no id filter
        // applies.
        var matchedIds: List<String>? = null
        // Group members alone are paged here. Beside another filter, all members are read, and the
        // contacts query pages the matches.
        var idsPaged = q["operation"] == "contacts"
        (q["groupId"] as? String)?.let { id ->
            if (id.toLongOrNull() == null) return buildStatusMap(q, "failed")
            // Group membership rows live in the Data table, keyed by mimetype and group row id,
            // and the id must parse as a long or the request fails.
            matchedIds = queryContactIds(
                q,
                "${ContactsContract.Data.MIMETYPE}=? AND ${ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID}=?",
                arrayOf(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, id),
                idsPaged
            ) ?: return buildStatusMap(q, "failed", reason = "provider_returned_no_cursor")
        }
        val uri = if (q["operation"] == "search") {
            val query = q["search"] as? String ?: return buildStatusMap(q, "failed")
            // A blank query, or one longer than 120 characters, fails.
            val searchQuery = query.takeUnless { it.isBlank() || it.length > 120 } ?: return buildStatusMap(q, "failed")
            val mime = when (q["searchField"]) {
                "email" -> ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
                "phone" -> ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                else -> null
            }
            // Without an email or phone field, the provider's filter URI does the matching on the
            // text as its last path segment, and any group ids still narrow it.
            if (mime == null) {
                ContactsContract.Contacts.CONTENT_FILTER_URI.buildUpon().appendPath(searchQuery).build()
            } else {
                // Backslash is escaped first so that the backslashes added for % and _ are not
                // doubled; the ESCAPE clause then makes all three match literally. Example: a_b
                // becomes a\_b.
                val escaped = searchQuery.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
                // The matching contact ids take the place of any group members found above.
                idsPaged = true
                // Phone.NUMBER names the generic data1 column, which also holds the address on
                // email rows, so one selection serves both mimetypes. This list is paged by q's
                // offset and limit.
                matchedIds = queryContactIds(
                    q,
                    "${ContactsContract.Data.MIMETYPE}=? AND ${ContactsContract.CommonDataKinds.Phone.NUMBER} LIKE ? ESCAPE '\\'",
                    arrayOf(mime, "%$escaped%")
                ) ?: return buildStatusMap(q, "failed", reason = "provider_returned_no_cursor")
                ContactsContract.Contacts.CONTENT_URI
            }
        } else {
            ContactsContract.Contacts.CONTENT_URI
        }
        var contactQuery: Map<String, Any?> = q
        // An empty id list means no contact can match, so no_data is returned without querying
        // contacts.
        matchedIds?.let { ids ->
            if (ids.isEmpty()) return buildStatusMap(q, "no_data")
            // When both clauses are present, this one is ANDed with the contactIds clause.
            selections += "${ContactsContract.Contacts._ID} IN (${ids.joinToString { "?" }})"
            arguments += ids
            // Paged ids make the contacts query start at the first row.
            if (idsPaged) contactQuery = q + mapOf("offset" to 0)
        }
        // Each record runs its own email and phone queries when those fields are requested.
        val result = queryPage(
            contactQuery,
            uri,
            arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME),
            selections.takeIf { it.isNotEmpty() }?.joinToString(" AND "),
            arguments.takeIf { it.isNotEmpty() }?.toTypedArray(),
            sortOrder = "${ContactsContract.Contacts._ID} ASC"
        ) { cursor ->
            val id = column(cursor, ContactsContract.Contacts._ID)
            // sortedMapOf orders the keys of each record alphabetically.
            sortedMapOf(
                "id" to id,
                "displayName" to column(cursor, ContactsContract.Contacts.DISPLAY_NAME),
                "emails" to if ("emails" in fields) queryContactEmails(id) else null,
                "phones" to if ("phones" in fields) queryContactPhones(id) else null,
                "sdk" to ContactsContract::class.qualifiedName
            )
        }
        val metadata = linkedMapOf<String, Any?>("query" to q)
        val success = result + metadata
        // Only a paged id list needs the shift below; otherwise the page's own nextOffset already
        // counts from q's offset.
        if (!idsPaged || matchedIds == null || result["nextOffset"] !is Number) return success
        val originalOffset = (q["offset"] as? Number)?.toInt() ?: 0
        // The paged id list starts at q's offset and was queried from 0, so the page's nextOffset
        // is relative to it. Example: offset 100 and limit 50 give 51 ids, a page of 50 with
        // nextOffset 50, and 150 returned.
        val nextOffset = originalOffset + (result["nextOffset"] as Number).toInt()
        return success + mapOf("nextOffset" to nextOffset)
    }

    /**
     * Reminder entities are unavailable. calendarIds, when given, must all be strings of a long or
     * the request fails, and they narrow only the event and events branches.
     */
    fun readCalendars(q: LinkedHashMap<String, Any?>): LinkedHashMap<String, Any?> {
        if (q["entity"] == "reminder") return buildStatusMap(q, "unavailable")
        val calendarIds = (q["calendarIds"] as? List<*>)?.map {
            val id = it as? String ?: return buildStatusMap(q, "failed")
            id.toLongOrNull()?.toString() ?: return buildStatusMap(q, "failed")
        }
        // An empty calendarIds list adds no filter.
        val calendarSelection = calendarIds?.takeIf { it.isNotEmpty() }?.let {
            "${CalendarContract.Events.CALENDAR_ID} IN (${it.joinToString { "?" }})"
        }
        val calendarArguments = calendarIds?.toTypedArray()
        // calendars and sources share one listing of every calendar row, paged by id.
        return when (q["operation"]) {
            "calendars", "sources" -> queryPage(
                q,
                CalendarContract.Calendars.CONTENT_URI,
                arrayOf(
                    CalendarContract.Calendars._ID,
                    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                    CalendarContract.Calendars.ACCOUNT_NAME,
                    CalendarContract.Calendars.ACCOUNT_TYPE,
                    CalendarContract.Calendars.CALENDAR_COLOR,
                    CalendarContract.Calendars.CALENDAR_TIME_ZONE
                ),
                sortOrder = "${CalendarContract.Calendars._ID} ASC"
            ) { cursor -> sortedMapOf(
                "id" to column(cursor, CalendarContract.Calendars._ID),
                "displayName" to column(cursor, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME),
                "accountName" to column(cursor, CalendarContract.Calendars.ACCOUNT_NAME),
                "accountType" to column(cursor, CalendarContract.Calendars.ACCOUNT_TYPE),
                "color" to column(cursor, CalendarContract.Calendars.CALENDAR_COLOR),
                "timeZone" to column(cursor, CalendarContract.Calendars.CALENDAR_TIME_ZONE),
                "sdk" to CalendarContract::class.qualifiedName
            ) }
            "event" -> {
                // itemId must parse as a long and becomes the last path segment of the events URI;
                // a calendarIds filter can still exclude the event, which gives no_data.
                val id = q["itemId"] as? String ?: return buildStatusMap(q, "failed")
                val eventId = id.toLongOrNull() ?: return buildStatusMap(q, "failed")
                queryPage(
                    q,
                    ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId),
                    eventColumns,
                    calendarSelection,
                    calendarArguments,
                    null
                ) { eventFromCursor(it, false) }
            }
            "events" -> {
                // Times are ISO-8601 instants. An unparsable string makes Instant.parse throw
                // DateTimeParseException, which is not caught here. end defaults to now.
                val end = (q["end"] as? String)?.let { Instant.parse(it).toEpochMilli() } ?: System.currentTimeMillis()
                // Without start, the window reaches back lookbackDays, default 7, clamped to
                // 1..1,461 days. Example: lookbackDays 30 gives start = end - 2,592,000,000 ms.
                val start = (q["start"] as? String)?.let { Instant.parse(it).toEpochMilli() }
                    ?: (end - ((q["lookbackDays"] as? Number)?.toLong() ?: 7).coerceAtLeast(1).coerceAtMost(1_461) * 86_400_000)
                // An empty or reversed window, or one longer than 1,461 days, fails; this check
                // covers explicit start and end pairs, which the clamp does not.
                if (end <= start || end - start > 1_461L * 86_400_000) {
                    return buildStatusMap(q, "failed")
                }
                // The Instances URI takes begin and end as two appended path segments, and the
                // provider returns one row per occurrence of an event within that window.
                val uri = CalendarContract.Instances.CONTENT_URI.buildUpon()
                    .let { ContentUris.appendId(it, start); ContentUris.appendId(it, end); it.build() }
                // Instance rows carry their times in BEGIN and END and the event in EVENT_ID,
                // which eventFromCursor reads when instance is true, so DTSTART and DTEND are
                // dropped from the projection.
                val columns = eventColumns.filterNot { it in arrayOf(CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND) }
                    .plus(arrayOf(CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.BEGIN, CalendarContract.Instances.END))
                    .toTypedArray()
                // Sorting by begin and then by event id keeps a fixed order for offset paging.
                queryPage(
                    q,
                    uri,
                    columns,
                    calendarSelection,
                    calendarArguments,
                    "${CalendarContract.Instances.BEGIN} ASC,${CalendarContract.Instances.EVENT_ID} ASC"
                ) { eventFromCursor(it, true) }
            }
            else -> buildStatusMap(q, "unavailable")
        }
    }

    /**
     * Reads every email row of one contact, unpaged; type and label come back as strings through
     * column.
     */
    private fun queryContactEmails(id: String?) = if (id == null) emptyList() else query(
        ContactsContract.CommonDataKinds.Email.CONTENT_URI, arrayOf(
            ContactsContract.CommonDataKinds.Email.ADDRESS,
            ContactsContract.CommonDataKinds.Email.LABEL,
            ContactsContract.CommonDataKinds.Email.TYPE
        ), "${ContactsContract.CommonDataKinds.Email.CONTACT_ID}=?", arrayOf(id)
    ) { cursor -> mapOf(
        "address" to column(cursor, ContactsContract.CommonDataKinds.Email.ADDRESS),
        "label" to column(cursor, ContactsContract.CommonDataKinds.Email.LABEL),
        "type" to column(cursor, ContactsContract.CommonDataKinds.Email.TYPE)
    ) }

    /**
     * Returns null when the provider gives no cursor, after logging it. Unpaged, every matching
     * contact id is returned.
     */
    fun queryContactIds(
        q: Map<String, Any?>,
        selection: String,
        arguments: Array<String>,
        paged: Boolean = true
    ): List<String>? {
        // Unpaged reads start at 0 with no cap, so every matching id returns.
        val offset = if (!paged) 0 else (q["offset"] as? Number)?.toInt()?.coerceAtLeast(0)?.coerceAtMost(100_000) ?: 0
        val limit = if (!paged) Int.MAX_VALUE else (q["limit"] as? Number)?.toInt()?.coerceIn(1, 200) ?: 50
        val ids = mutableListOf<String>()
        var scanned = 0
        var previous: String? = null
        resolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(ContactsContract.Data.CONTACT_ID),
            selection,
            arguments,
            "${ContactsContract.Data.CONTACT_ID} ASC",
            cancelSignal
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                cancelSignal.throwIfCanceled()
                // Rows without a contact id are skipped and not counted.
                val id = column(cursor, ContactsContract.Data.CONTACT_ID) ?: continue
                // Several data rows can belong to one contact; the CONTACT_ID sort makes them
                // adjacent, so comparing with the previous id removes repeats.
                if (id == previous) continue
                // offset counts distinct contacts; skipped ids still update previous.
                if (scanned++ < offset) {
                    previous = id
                    continue
                }
                ids += id
                // Adding before this check lets a paged list hold limit + 1 ids; the extra id
                // tells readContacts that a next page exists.
                if (ids.size > limit) break
                previous = id
            }
        } ?: run {
            Logger.log("provider_returned_no_cursor")
            return null
        }
        return ids
    }

    /**
     * Reads every phone row of one contact, unpaged, the same way as the email lookup.
     */
    private fun queryContactPhones(id: String?) = if (id == null) emptyList() else query(
        ContactsContract.CommonDataKinds.Phone.CONTENT_URI, arrayOf(
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.LABEL
        ), "${ContactsContract.CommonDataKinds.Phone.CONTACT_ID}=?", arrayOf(id)
    ) { cursor -> mapOf(
        "number" to column(cursor, ContactsContract.CommonDataKinds.Phone.NUMBER),
        "type" to column(cursor, ContactsContract.CommonDataKinds.Phone.TYPE),
        "label" to column(cursor, ContactsContract.CommonDataKinds.Phone.LABEL)
    ) }

    /**
     * Unpaged and unsorted. A null cursor yields an empty list rather than a failure, and the loop
     * does not check the signal per row.
     */
    private fun <T> query(uri: Uri, columns: Array<String>, selection: String, arguments: Array<String>, map: (Cursor) -> T) =
        resolver.query(uri, columns, selection, arguments, null, cancelSignal)?.use { cursor ->
            mutableListOf<T>().also { out -> while (cursor.moveToNext()) out += map(cursor) }
        } ?: emptyList()

    /**
     * Pages any provider query by q's offset and limit. It returns ready with the records,
     * no_data, or failed when the provider gives no cursor or a single record is too large.
     */
    fun queryPage(
        q: Map<String, Any?>,
        uri: Uri,
        columns: Array<String>,
        selection: String? = null,
        arguments: Array<String>? = null,
        sortOrder: String? = "_id ASC",
        map: (Cursor) -> Map<String, Any?>
    ): LinkedHashMap<String, Any?> {
        val offset = (q["offset"] as? Number)?.toInt()?.coerceAtLeast(0)?.coerceAtMost(100_000) ?: 0
        val limit = (q["limit"] as? Number)?.toInt()?.coerceIn(1, 200) ?: 50
        val records = mutableListOf<Map<String, Any?>>()
        var result: LinkedHashMap<String, Any?>? = null
        var nextOffset: Int? = null
        resolver.query(uri, columns, selection, arguments, sortOrder, cancelSignal)?.use { cursor ->
            if (!cursor.moveToPosition(offset)) return@use
            do {
                cancelSignal.throwIfCanceled()
                // Reaching the limit while the cursor still has a row means another page exists.
                // Example: offset 0 and limit 50 over 120 rows give 50 records and nextOffset 50.
                if (records.size == limit) {
                    nextOffset = offset + records.size
                    return@use
                }
                val item = map(cursor)
                // The serialized page has to stay within the transport limit.
                if (JSONArray(records.plus(item)).toString().toByteArray().size > 60_000) {
                    // A first record that alone exceeds 60,000 bytes fails the whole call;
                    // otherwise the page ends early and nextOffset points at the record that did
                    // not fit. Each check serializes the whole page again.
                    if (records.isEmpty()) result = buildStatusMap(q, "failed", reason = "record_exceeds_transport_limit")
                    else nextOffset = offset + records.size
                    return@use
                }
                records += item
            } while (cursor.moveToNext())
        } ?: return buildStatusMap(q, "failed", reason = "provider_returned_no_cursor")
        // result is set only by the oversize failure inside the cursor block.
        result?.let { return it }
        return buildStatusMap(q, if (records.isEmpty()) "no_data" else "ready", records, nextOffset = nextOffset)
    }

    companion object {
        /**
         * Shared projection for single events; the events branch swaps its time columns for the
         * instance ones.
         */
        val eventColumns = arrayOf(
            CalendarContract.Events._ID,
            CalendarContract.Events.CALENDAR_ID,
            CalendarContract.Events.TITLE,
            CalendarContract.Events.DESCRIPTION,
            CalendarContract.Events.EVENT_LOCATION,
            CalendarContract.Events.DTSTART,
            CalendarContract.Events.DTEND,
            CalendarContract.Events.ALL_DAY,
            CalendarContract.Events.EVENT_TIMEZONE
        )

        fun eventFromCursor(cursor: Cursor, instance: Boolean): Map<String, Any?> {
            val start = column(cursor, if (instance) CalendarContract.Instances.BEGIN else CalendarContract.Events.DTSTART)?.toLongOrNull()
            val end = column(cursor, if (instance) CalendarContract.Instances.END else CalendarContract.Events.DTEND)?.toLongOrNull()
            val id = column(cursor, if (instance) CalendarContract.Instances.EVENT_ID else CalendarContract.Events._ID)
            // occurrenceId joins the event id and begin millis, for example 42:1700000000000, so
            // occurrences of one event stay distinct. Times become UTC ISO-8601 strings, and null
            // or non-numeric columns give null. allDay is true only for the string 1.
            return mapOf(
                "id" to id,
                "occurrenceId" to if (instance) "$id:$start" else null,
                "calendarId" to column(cursor, CalendarContract.Events.CALENDAR_ID),
                "title" to column(cursor, CalendarContract.Events.TITLE),
                "notes" to column(cursor, CalendarContract.Events.DESCRIPTION),
                "location" to column(cursor, CalendarContract.Events.EVENT_LOCATION),
                "start" to start?.let { java.time.Instant.ofEpochMilli(it).toString() },
                "end" to end?.let { java.time.Instant.ofEpochMilli(it).toString() },
                "allDay" to (column(cursor, CalendarContract.Events.ALL_DAY) == "1"),
                "timeZone" to column(cursor, CalendarContract.Events.EVENT_TIMEZONE),
                "sdk" to "android.provider.CalendarContract"
            )
        }

        /**
         * An absent column (index -1) and SQL NULL both give null; any other value comes back as a
         * string from getString.
         */
        fun column(cursor: Cursor, name: String): String? {
            val index = cursor.getColumnIndex(name)
            return if (index < 0 || cursor.isNull(index)) null else cursor.getString(index)
        }
    }
}
