package app.billing;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import app.media.MediaHelper;
import app.billing.DeviceDataPlugin.PendingRequest;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Finishes one pending location request. It keeps the provider names it listens to, so one
 * provider being disabled does not end the request.
 */
public final class LocationUpdateListener implements LocationListener {
    public final DeviceDataPlugin plugin;
    public final PendingRequest request;
    public final ArrayList providers;
    public final LocationManager locationManager;

    public LocationUpdateListener(DeviceDataPlugin deviceDataPlugin, PendingRequest pendingRequest, ArrayList arrayList, LocationManager locationManager) {
        this.plugin = deviceDataPlugin;
        this.request = pendingRequest;
        this.providers = arrayList;
        this.locationManager = locationManager;
    }

    @Override
    public final void onLocationChanged(Location location) {
        location.getClass();
        // The request's own params are passed with the seven fields below, so the ready result
        // carries what the caller sent.
        LinkedHashMap linkedHashMap = this.request.getParameters();
        Pair[] entries = new Pair[7];
        entries[0] = new Pair("latitude", Double.valueOf(location.getLatitude()));
        entries[1] = new Pair("longitude", Double.valueOf(location.getLongitude()));
        entries[2] = new Pair("horizontalAccuracyMeters", Double.valueOf(location.getAccuracy()));
        // The fix time in epoch milliseconds becomes an ISO-8601 string. For example, 0 gives
        // "1970-01-01T00:00:00Z".
        entries[3] = new Pair("timestamp", Instant.ofEpochMilli(location.getTime()).toString());
        entries[4] = new Pair("coordinateSystem", "WGS84");
        entries[5] = new Pair("provider", location.getProvider());
        entries[6] = new Pair("sdk", "android.location.LocationManager");
        LinkedHashMap statusMap = MediaHelper.buildStatusMap(linkedHashMap, "ready", CollectionsKt.listOf(MapsKt.mapOf(entries)), null, null);
        this.plugin.finishRequest(this.request, statusMap);
    }

    @Override
    public final void onProviderDisabled(String str) {
        str.getClass();
        ArrayList arrayList = this.providers;
        // The request is reported unavailable only once every listed provider is disabled; any
        // enabled one keeps it waiting. An empty list ends the request on the first disable
        // callback.
        if (!arrayList.isEmpty()) {
            int size = arrayList.size();
            for (int i = 0; i < size; i++) {
                if (this.locationManager.isProviderEnabled((String) arrayList.get(i))) {
                    return;
                }
            }
        }
        LinkedHashMap statusMap = MediaHelper.buildStatusMap(this.request.getParameters(), "unavailable", null, null, null);
        this.plugin.finishRequest(this.request, statusMap);
    }

    @Override
    public final void onProviderEnabled(String str) {
        str.getClass();
    }

    @Override
    public final void onStatusChanged(String str, int i, Bundle bundle) {
    }
}
