/* Stand-in (compile only): the share_plus Flutter plugin's holder of the last share result, which the unreached SharePlusResultListener reads. */
package dev.fluttercommunity.plus.share;

public final class SharePlusPendingIntent {
    public static String result = "";
}
