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
    }
}
