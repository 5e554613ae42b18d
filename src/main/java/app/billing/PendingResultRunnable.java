package app.billing;

import app.media.MediaHelper;
import app.billing.DeviceDataPlugin.PendingRequest;

import java.util.LinkedHashMap;

/**
 * Runnable whose type picks a fixed way to complete one pending request. The constructor stores
 * its arguments without checking them.
 */
public final class PendingResultRunnable implements Runnable {
    public final PendingRequest request;
    public final DeviceDataPlugin plugin;
    public final LinkedHashMap params;
    public final int type;

    public PendingResultRunnable(DeviceDataPlugin deviceDataPlugin, PendingRequest pendingRequest, LinkedHashMap linkedHashMap, int type) {
        this.type = type;
        this.plugin = deviceDataPlugin;
        this.request = pendingRequest;
        this.params = linkedHashMap;
    }

    @Override
    public final void run() {
        int i = this.type;
        PendingRequest pendingRequest = this.request;
        DeviceDataPlugin deviceDataPlugin = this.plugin;
        // Types 0 and 1 build the same status map from params, using "waiting_device" and
        // "os_read_timeout". Any other value passes params through unchanged.
        switch (i) {
            case 0: {
                deviceDataPlugin.finishRequest(pendingRequest, MediaHelper.buildStatusMap(this.params, "waiting_device", null, "os_read_timeout", null));
                return;
            }
            case 1: {
                deviceDataPlugin.finishRequest(pendingRequest, MediaHelper.buildStatusMap(this.params, "waiting_device", null, "os_read_timeout", null));
                return;
            }
            default: {
                deviceDataPlugin.finishRequest(pendingRequest, this.params);
                return;
            }
        }
    }
}
