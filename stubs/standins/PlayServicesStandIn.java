/*
 * Stand-in for Google Play services (package com.google.android.gms) and the Play Store beside it,
 * which Robolectric's device lacks. It makes what a device with Play services has, so that the
 * libraries' own calls work unchanged:
 * - packages(): the two packages, as the package manager reports them. They carry the certificate
 *   that play-services-basement's availability check trusts for Play services (read from the
 *   library itself; a device's Play services is signed with it), a version the libraries accept,
 *   and Play services' SEND permission, which firebase-messaging looks for.
 * - tokenService(): the service firebase-messaging binds with REGISTER to ask for an FCM token. It
 *   answers each request with a token it makes from the request's installation id.
 * - deliver(): a data message as Play services hands it to an app: the RECEIVE broadcast to the
 *   app's package with the message's data as extras, which firebase-messaging's
 *   FirebaseInstanceIdReceiver passes on to the app's MESSAGING_EVENT service.
 * Installing them needs Robolectric's package manager and service binding: the start command's
 * --play-services option and the tests do that (launcher.PlayServices). Without them the
 * availability check answers "missing" and no token service exists.
 */
package standins;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PlayServicesStandIn extends Handler {
    public static final String PACKAGE = "com.google.android.gms";
    /** What firebase-messaging binds to ask Play services for tokens. */
    public static final Intent REGISTER = new Intent("com.google.android.c2dm.intent.REGISTER").setPackage(PACKAGE);

    private PlayServicesStandIn() {
        super(Looper.getMainLooper());
    }

    public static List<PackageInfo> packages() {
        Signature signature = new Signature(trustedCertificate());
        PackageInfo services = packageInfo(PACKAGE, signature);
        services.requestedPermissions = new String[] {"com.google.android.c2dm.permission.SEND"};
        services.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        return Arrays.asList(services, packageInfo("com.android.vending", signature));
    }

    public static IBinder tokenService() {
        return new Messenger(new PlayServicesStandIn()).getBinder();
    }

    public static void deliver(Context context, Map<String, String> data) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName());
        data.forEach(message::putExtra);
        context.sendBroadcast(message);
    }

    private static PackageInfo packageInfo(String name, Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        // Above the 12451000 that play-services-basement requires.
        info.versionCode = 243000000;
        info.signatures = new Signature[] {signature};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.enabled = true;
        return info;
    }

    /** The first certificate that GoogleSignatureVerifier accepts for Play services (zzm.zza). */
    private static byte[] trustedCertificate() {
        try {
            Field accepted = Class.forName("com.google.android.gms.common.zzm").getDeclaredField("zza");
            accepted.setAccessible(true);
            Method bytes = Class.forName("com.google.android.gms.common.zzj").getDeclaredMethod("zzf");
            bytes.setAccessible(true);
            return (byte[]) bytes.invoke(Array.get(accepted.get(null), 0));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A request: arg1 its id, data.data the extras GmsRpc sends; the reply carries registration_id. */
    @Override
    public void handleMessage(Message request) {
        Bundle extras = request.getData().getBundle("data");
        Bundle answer = new Bundle();
        answer.putString("registration_id", extras.getString("appid") + ":" + UUID.randomUUID());
        Bundle data = new Bundle();
        data.putBundle("data", answer);
        Message reply = Message.obtain(null, request.what, request.arg1, 0);
        reply.setData(data);
        try {
            request.replyTo.send(reply);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }
}
