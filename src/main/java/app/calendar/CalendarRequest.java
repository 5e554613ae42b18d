/*
 * Immutable request for one calendar event, holding title, start and end times, notes, location,
 * an expiry time and a flag named chinese. isValid checks text lengths and the time span before
 * the request is used. equals, hashCode and toString each cover all seven fields in declaration
 * order, so the three must be kept in step with the field list.
 */
package app.calendar;

import kotlin.text.StringsKt;

public final class CalendarRequest {

    public final String title;
    public final long start;
    public final long end;
    public final String notes;
    public final String location;
    public final long expiresAt;
    public final boolean chinese;

    public CalendarRequest(String title, long start, long end, String notes, String location, long expiresAt, boolean chinese) {
        this.title = title;
        this.start = start;
        this.end = end;
        this.notes = notes;
        this.location = location;
        this.expiresAt = expiresAt;
        this.chinese = chinese;
    }

    public final boolean isValid() {
        // The title must be non-blank and at most 200 characters, notes at most 2,000 and location
        // at most 300. Notes and location are dereferenced directly, so a null there throws
        // instead of returning false.
        if (!StringsKt.isBlank(this.title) && this.title.length() <= 200 && this.notes.length() <= 2_000 && this.location.length() <= 300) {
            long duration = this.end - this.start;
            // The duration must lie between 1 and 2,678,400,000 inclusive: start 0 with end
            // 2,678,400,000 passes, while end 2,678,400,001 fails. Both checks are kept because
            // the subtraction can overflow. A huge end with a very negative start passes end >
            // start but wraps to a negative duration, and the reverse case is caught by end >
            // start.
            if (this.end > this.start && 1L <= duration && duration < 2_678_400_001L) {
                return true;
            }
        }

        return false;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof CalendarRequest) {
                CalendarRequest that = (CalendarRequest)other;
                // Fields are compared in declaration order. Strings use equals and the longs and
                // flag use ==, so any one differing field makes the requests unequal.
                if (!this.title.equals(that.title) || this.start != that.start || this.end != that.end || !this.notes.equals(that.notes) || !this.location.equals(that.location) || this.expiresAt != that.expiresAt || this.chinese != that.chinese) {
                    return false;
                }
            } else {
                return false;
            }
        }

        return true;
    }

    @Override
    public final int hashCode() {
        // The standard 31-multiplier chain is folded over the same fields equals compares, so
        // equal requests always hash alike.
        int result = this.title.hashCode() * 31;
        result = (Long.hashCode(this.start) + result) * 31;
        result = ((((Long.hashCode(this.end) + result) * 31 + this.notes.hashCode()) * 31) + this.location.hashCode()) * 31;
        result = (Long.hashCode(this.expiresAt) + result) * 31;
        return Boolean.hashCode(this.chinese) + result;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("CalendarRequest(title=");
        builder.append(this.title);
        builder.append(", start=");
        builder.append(this.start);
        builder.append(", end=");
        builder.append(this.end);
        builder.append(", notes=");
        // StringsKt.append adds the four strings in order, so the output reads "notes=<notes>,
        // location=<location>, expiresAt=".
        StringsKt.append(builder, this.notes, ", location=", this.location, ", expiresAt=");
        return builder.append(this.expiresAt).append(", chinese=").append(this.chinese).append(")").toString();
    }
}
