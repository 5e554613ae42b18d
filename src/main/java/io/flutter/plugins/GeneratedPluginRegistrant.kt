/*
 * The app's plugin registrant (inside a Flutter app the tool generates it): adds every Flutter
 * plugin of this tree to the engine. The host activity calls registerWith when it starts.
 */
package io.flutter.plugins

import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        val plugins = flutterEngine.plugins
        plugins.add(push.PushPlugin())
        plugins.add(thermal.plugin.ThermalPlugin())
        plugins.add(app.filereader.WhiteboardImportPlugin())
        plugins.add(app.filereader.FilePreviewPlugin())
        plugins.add(recording.AacEncoderPlugin())
        plugins.add(recording.RecordingCapturePlugin())
        plugins.add(app.firebase.FirebasePlugin())
        plugins.add(app.calendar.CalendarPlugin())
        plugins.add(app.connectivity.AuthorizationHandler())
        plugins.add(app.billing.DeviceDataPlugin())
        plugins.add(app.whiteboard.WhiteboardWebViewPlugin())
        plugins.add(io.flutter.plugins.webviewflutter.WebViewFlutterPlugin())
    }
}
