/* Stand-in (compile only): the share_plus Flutter plugin's share helper, whose activity and context the unreached PlatformTask kind 0 reads for the file provider authority. */
package dev.fluttercommunity.plus.share;

import android.app.Activity;
import android.content.Context;

public class Share {
    public Activity activity;
    public Context context;
}
