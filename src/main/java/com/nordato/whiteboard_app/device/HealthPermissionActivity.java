/*
 * Reads a list of permission strings from the starting intent and turns it into a set. It finishes
 * at once when the set is empty. Otherwise it launches the health-permissions request contract for
 * the host package, and the outcome is delivered to a WebViewBridge of kind 8.
 */
package com.nordato.whiteboard_app.device;

import android.os.Bundle;

import androidx.activity.ComponentActivity;

import bridge.WebViewBridge;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

import androidx.health.connect.client.contracts.HealthPermissionsRequestContract;

import java.util.ArrayList;
import java.util.Set;

import androidx.activity.result.ActivityResultLauncher;

/**
 * Requests the health permissions named in the launching intent.
 */
public final class HealthPermissionActivity extends ComponentActivity {

    private static final String EXTRA_PERMISSIONS = "health.permissions.requested";

    public static final int $stable;

    static {
        $stable = 0;
    }

    /**
     * Registered in the constructor because registerForActivityResult must be called before the
     * activity reaches STARTED.
     */
    public final ActivityResultLauncher permissionLauncher;

    public HealthPermissionActivity() {
        HealthPermissionsRequestContract contract = new HealthPermissionsRequestContract("com.google.android.apps.healthdata");
        this.permissionLauncher = registerForActivityResult(
                contract,
                new WebViewBridge(this, 8));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Set permissions = null;
        ArrayList<String> extra =
                getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS);
        if (extra != null) {
            // Converting to a set drops duplicate permission names.
            permissions = CollectionsKt.toSet(extra);
        }
        if (permissions == null) {
            permissions = SetsKt.emptySet();
        }
        final Set requested = permissions;
        // A missing extra and an empty list both end the activity without showing anything.
        if (requested.isEmpty()) {
            finish();
            return;
        }
        // Launch happens only on first creation. After recreation the launcher is registered again
        // and receives the pending result, so launching again would duplicate the request.
        if (savedInstanceState == null) {
            try {
                permissionLauncher.launch(requested, null);
            } catch (Exception e) {
                // Any launch failure ends the activity without a result.
                finish();
            }
        }
    }
}
