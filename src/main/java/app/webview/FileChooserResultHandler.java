/*
 * Completes a WebView file chooser once an AsyncResult arrives. A failure is reported through
 * PendingRequest.reportError; success data, a list of URI strings, is parsed into a Uri array in
 * list order and handed to the chooser's ValueCallback.
 */
package app.webview;

import android.net.Uri;
import android.webkit.ValueCallback;

import app.platform.PendingRequest;
import kotlin.jvm.functions.Function1;

import java.util.List;
import java.util.Objects;

public final class FileChooserResultHandler implements Function1<Object, Object> {
    public FileChooserResultHandler(FileChooserHandler fileChooserHandler, boolean allow, ValueCallback value) {
        this.owner = fileChooserHandler;
        this.allowMultiple = allow;
        this.callback = value;
    }

    public final FileChooserHandler owner;
    public final boolean allowMultiple;
    public final ValueCallback callback;

    @Override
    public final Object invoke(Object obj) {
        AsyncResult async = (AsyncResult)obj;
        if (async.failed) {
            PendingRequest pending = this.owner.api.messenger;
            Throwable throwable = Objects.requireNonNull(async.error);
            // getClass() throws NullPointerException when the owner has no messenger, before the
            // error is reported.
            pending.getClass();
            PendingRequest.reportError(throwable);
        } else {
            // A successful result with null data throws NullPointerException here.
            List<String> list = (List)Objects.requireNonNull(async.data);
            if (this.allowMultiple) {
                Uri[] uris = new Uri[list.size()];
                for (int index=0; index < list.size(); index++) {
                    uris[index] = Uri.parse(list.get(index));
                }

                this.callback.onReceiveValue(uris);
            }
        }
        return null;
    }
}
