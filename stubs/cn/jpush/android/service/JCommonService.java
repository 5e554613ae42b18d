/*
 * Stand-in for the JPush SDK's JCommonService, the service an app subclasses and declares so that the
 * SDK has a host for its connection. This stand-in has no connection (no network), so it only runs.
 */
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
