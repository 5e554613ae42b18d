/*
 * Supplies default values on demand: each invoke reads the fixed kind code and returns a matching
 * value, such as a number, a BrowserVariant, a status map, an empty blocked web response or a
 * SettingsEntry. The factory holds no changing state, so it can be invoked repeatedly.
 */
package app.platform;

import android.webkit.WebResourceResponse;

import app.browser.BrowserVariant;
import app.settings.SettingsEntry;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.random.Random;

import java.io.ByteArrayInputStream;
import java.time.Instant;

public final class DefaultValueFactory implements Function0 {

    public final int kind;

    public DefaultValueFactory(int value) {
        this.kind = value;
    }

    @Override
    public final Object invoke() {

        // Codes 2 and 3, and 11 and 12, give the same variant; any code outside 0 to 13, negatives
        // included, falls to the SettingsEntry default.
        switch (this.kind) {
            case 0:
                return 33554432;
            case 1:
                return new BrowserVariant(0);
            case 2:
            case 3:
                return new BrowserVariant(1);
            case 4:
                return new BrowserVariant(2);
            case 5:
                // nextInt(2147418112) yields 0 to 2147418111, so the result spans 65536 up to
                // 2147483647, the int maximum, without overflowing.
                return Random.Default.nextInt(2147418112) + 65536;
            case 6:
                // The timestamp is taken on each invocation, so separate calls can report
                // different observedAt values.
                return MapsKt.mapOf(new Pair[] {new Pair("status", "unavailable"), new Pair("observedAt", Instant.now().toString())});
            case 7:
                return Unit.INSTANCE;
            case 8:
                return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", MapsKt.emptyMap(), new ByteArrayInputStream(new byte[0]));
            case 9:
                return new BrowserVariant(3);
            case 10:
                return new BrowserVariant(4);
            case 11:
            case 12:
                return new BrowserVariant(5);
            case 13:
                return new BrowserVariant(6);
            default:
                return new SettingsEntry(1);
        }
    }
}
