/*
 * Registers one message handler on each of six pigeon channels while attached to the engine, three
 * for the core API and three for the app API, and removes them on detach. Each handler receives
 * this plugin as its host and the method's array index as its type. The queued tasks read context
 * from here. buildOptions turns Android's options into the message Dart reads back.
 */
package app.firebase;

import android.content.Context;

import com.google.firebase.FirebaseOptions;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.HashMap;

/**
 * Firebase core for Dart: serves the firebase_core message channels. The core host API
 * (initializeApp, initializeCore, optionsFromResource) goes to FirebaseCoreHostApiHandler, the
 * app host API (data collection, automatic resource management, delete) to
 * FirebaseAppHostApiHandler.
 */
public final class FirebasePlugin implements FlutterPlugin, FirebaseCoreHostApi, FirebaseAppHostApi {
    public static final HashMap cache = new HashMap();
    private static final String CORE = "dev.flutter.pigeon.firebase_core_platform_interface.FirebaseCoreHostApi.";
    private static final String APP = "dev.flutter.pigeon.firebase_core_platform_interface.FirebaseAppHostApi.";
    /**
     * Position is meaningful: each name's index becomes the type of its handler, so initializeApp
     * is core type 0 and delete is app type 2.
     */
    private static final String[] CORE_METHODS = {"initializeApp", "initializeCore", "optionsFromResource"};
    private static final String[] APP_METHODS = {"setAutomaticDataCollectionEnabled", "setAutomaticResourceManagementEnabled", "delete"};

    /**
     * Set on attach and nulled on detach; ConfigureTask passes it to FirebaseApp.initializeApp.
     */
    public Context context;
    public boolean initialized;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        setHandlers(binding.getBinaryMessenger(), true);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        setHandlers(binding.getBinaryMessenger(), false);
        context = null;
    }

    private void setHandlers(BinaryMessenger messenger, boolean attach) {
        // The bound of 3 covers both method arrays, so they must keep the same length.
        for (int type = 0; type < 3; type++) {
            // On detach a null handler is set, which unregisters the channel on this messenger.
            new BasicMessageChannel<Object>(messenger, CORE + CORE_METHODS[type])
                    .setMessageHandler(attach ? new FirebaseCoreHostApiHandler(this, type) : null);
            new BasicMessageChannel<Object>(messenger, APP + APP_METHODS[type])
                    .setMessageHandler(attach ? new FirebaseAppHostApiHandler(this, type) : null);
        }
    }

    /** The options message in the order Dart reads it; fields Android's options lack stay null. */
    public static FirebaseOptionsData buildOptions(FirebaseOptions options) {
        FirebaseOptionsData data = new FirebaseOptionsData();
        // These getters read the same seven fields that ConfigureTask sets on the builder.
        data.apiKey = options.getApiKey();
        data.appId = options.getApplicationId();
        data.messagingSenderId = options.getGcmSenderId();
        data.projectId = options.getProjectId();
        data.databaseURL = options.getDatabaseUrl();
        data.storageBucket = options.getStorageBucket();
        data.trackingId = options.getGaTrackingId();
        return data;
    }
}
