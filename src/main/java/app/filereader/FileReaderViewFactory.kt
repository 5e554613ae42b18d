package app.filereader

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/** The formats the reader's runtime assets can show (pdf through viewer-android.js, pptx through its worker). */
internal val permittedFormats = setOf("pdf", "pptx")

/**
 * Builds the file reader platform view (view type [VIEW_TYPE]) from its creation arguments
 * {path, name, format, locale}; each view talks on channel whiteboard/file_reader/<id>.
 */
class FileReaderViewFactory(private val binding: FlutterPlugin.FlutterPluginBinding) : PlatformViewFactory() {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView =
        FileReaderView(context, viewId, args, binding) {}

    companion object {
        const val VIEW_TYPE = "whiteboard/file_reader"
    }
}
