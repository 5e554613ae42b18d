/*
 * Stand-in for the JPush SDK's collection consent switch (cn.jiguang.api.utils.JCollectionAuth): the
 * consent is kept in the SDK stand-in's preferences, and JPushInterface.init does nothing without it.
 */
package cn.jiguang.api.utils;

import android.content.Context;

public final class JCollectionAuth {
    public static void setAuth(Context context, boolean auth) {
        context.getSharedPreferences("cn.jpush.android.sdk", Context.MODE_PRIVATE).edit().putBoolean("auth", auth).apply();
    }
}
