/*
 * One Function1 whose behaviour is picked by the id given at construction, so one class serves
 * many small callbacks by switching in invoke. Depending on the id it returns a constant, pulls a
 * value out of a wrapper, prunes day sets in a preferences editor, builds calendar maps from a
 * Cursor row, or turns a Duration into whole seconds. The argument's expected type depends on the
 * id, and a mismatch fails with ClassCastException. Every id above 28 behaves like 28.
 */
package app.webview;

import android.database.Cursor;

import app.billing.CalendarContactsQuery;

import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.Preferences;
import b2.ValueBox;
import b2.ValueHolder;
import b2.ValueWrapper;
import ed.ResultEvent;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import lc.Event;
import o5.Preconditions;
import p9.StorageDefaults;
import kotlin.jvm.functions.Function1;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class ChannelHandler implements Function1<Object, Object> {
    /**
     * Chooses the branch taken in invoke and never changes for the object's life.
     */
    public final int id;

    public ChannelHandler(int id) {
        this.id = id;
    }

    /**
     * Behaves the same as the one-argument constructor; the first argument is not kept.
     */
    public ChannelHandler(Object ignored, int id) {
        this.id = id;
    }

    @Override // Function1
    public final Object invoke(Object obj) {
        switch (this.id) {
            case 0:
                return null;

            case 1: {
                int state = FileChooserHandler.state;
                return null;
            }

            case 2: {
                int state = ClientHandler.state;
                return null;
            }

            case 3: {
                int state = ViewHandler.state;
                return null;
            }

            case 4: {
                // Passes a ResultEvent through and maps any other Event, or null, to null.
                Event event = (Event) obj;
                return event instanceof ResultEvent ? (ResultEvent) event : null;
            }

            case 5: {
                // Prunes the preferences in place: each Set-valued entry holding today's day
                // string is cut down to just that string, every other Set entry is removed, and
                // countKey records how many survived. Example: a={d1,today} and b={d1} leave
                // a={today}, remove b and store a count of 1.
                MutablePreferences editor = (MutablePreferences) obj;
                Preferences.Key countKey = StorageDefaults.countKey;
                long count = 0L;
                // The day string is computed once, so every entry is judged against the same day.
                String today = StorageDefaults.formatDay(System.currentTimeMillis());
                for (Map.Entry entry : (Set<Map.Entry>) (Set) editor.asMap().entrySet()) {
                    // Non-Set values, including the Long stored under countKey, are left untouched
                    // and not counted.
                    if (!(entry.getValue() instanceof Set)) {
                        continue;
                    }
                    Preferences.Key key = (Preferences.Key) entry.getKey();
                    Set value = (Set) entry.getValue();
                    if (!value.contains(today)) {
                        // Drop entries that do not contain the current day.
                        editor.remove(key);
                        continue;
                    }
                    Object[] elements = {today};
                    HashSet set = new HashSet<>(1);
                    Object element = elements[0];
                    Objects.requireNonNull(element);
                    if (!set.add(element)) {
                        Preconditions.reportDuplicate(element, "duplicate element: ");
                        return null;
                    }
                    // The replacement set is read-only and holds exactly one element, today.
                    editor.set(key, Collections.unmodifiableSet(set));
                    count += 1L;
                }
                // With no surviving entries the counter key is removed rather than stored as zero.
                if (count == 0L) {
                    editor.remove(countKey);
                } else {
                    editor.set(countKey, count);
                }
                return null;
            }

            case 6:
                return "?";

            case 7: {
                Pair[] kvArr2 = new Pair[7];
                // Each column is read from the row the cursor is currently on.
                String colString3 = CalendarContactsQuery.Companion.column((Cursor) obj, "_id");
                kvArr2[0] = new Pair("id", colString3);
                String colString4 = CalendarContactsQuery.Companion.column((Cursor) obj, "calendar_displayName");
                kvArr2[1] = new Pair("name", colString4);
                String colString5 = CalendarContactsQuery.Companion.column((Cursor) obj, "account_name");
                kvArr2[2] = new Pair("accountName", colString5);
                String colString6 = CalendarContactsQuery.Companion.column((Cursor) obj, "account_type");
                kvArr2[3] = new Pair("accountType", colString6);
                String colString7 = CalendarContactsQuery.Companion.column((Cursor) obj, "calendar_color");
                kvArr2[4] = new Pair("color", colString7);
                String colString8 = CalendarContactsQuery.Companion.column((Cursor) obj, "calendar_timezone");
                kvArr2[5] = new Pair("timeZone", colString8);
                // The sdk entry is a fixed label, not read from the cursor.
                kvArr2[6] = new Pair("sdk", "android.provider.CalendarContract");
                // Kotlin's mapOf keeps the pairs in insertion order.
                Map map2 = MapsKt.mapOf(kvArr2);
                return map2;
            }

            case 8:
                // Ids 8 and 9 differ only in the boolean passed to eventFromCursor.
                return CalendarContactsQuery.Companion.eventFromCursor((Cursor) obj, false);
            case 9:
                return CalendarContactsQuery.Companion.eventFromCursor((Cursor) obj, true);

            case 10: {
                Pair[] kvArr = new Pair[2];
                String colString = CalendarContactsQuery.Companion.column((Cursor) obj, "_id");
                kvArr[0] = new Pair("id", colString);
                String colString2 = CalendarContactsQuery.Companion.column((Cursor) obj, "title");
                kvArr[1] = new Pair("name", colString2);
                // Gives a two-entry map whose name comes from the title column.
                Map map = MapsKt.mapOf(kvArr);
                return map;
            }

            case 11:
                return "?";
            case 12:
                return "?";
            case 13:
                return "?";
            case 14:
                // Ids 14 to 27 unwrap a holder according to its type; id 22 returns its argument
                // unchanged.
                return ((ValueHolder) obj).get();
            case 15:
                return ((ValueWrapper) obj).unwrap();
            case 16:
                return ((ValueWrapper) obj).unwrap();
            case 17:
                return ((ValueWrapper) obj).unwrap();
            case 18:
                return ((ValueHolder) obj).get();
            case 19:
                return ((ValueHolder) obj).get();
            case 20:
                return ((ValueHolder) obj).get();
            case 21:
                return ((ValueBox) obj).value;
            case 22:
                return obj;
            case 23:
                return ((ValueBox) obj).value;
            case 24:
                return ((ValueBox) obj).value;
            case 25:
                return ((ValueBox) obj).value;
            case 26:
                return ((ValueBox) obj).value;
            case 27:
                return ((ValueBox) obj).value;
            case 28:
                // Duration.getSeconds drops the nanosecond part, so 90.7 seconds gives 90 and -0.5
                // seconds gives -1.
                return Long.valueOf(((Duration)obj).getSeconds());

            // Any id not handled above, negatives included, converts a Duration exactly like id
            // 28.
            default:
                return Long.valueOf(((Duration)obj).getSeconds());
        }
    }
}
