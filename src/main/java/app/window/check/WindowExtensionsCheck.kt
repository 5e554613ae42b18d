/*
 * Lambda that probes the window extensions library through the given class loader, chosen by
 * index. Index 0 only loads WindowExtensionsProvider; any other index checks that its
 * getWindowExtensions method is public and returns WindowExtensions. A missing class or method
 * throws instead of returning false.
 */
package app.window.check

import java.lang.reflect.Modifier
import kotlin.jvm.internal.Lambda

class WindowExtensionsCheck(
    val classLoader: ClassLoader,
    val index: Int
) : Lambda<Any>(0), () -> Any {
    override fun invoke(): Any = when (index) {
        0 -> classLoader
            .loadClass("androidx.window.extensions.WindowExtensionsProvider")
        else -> {
            val provider = classLoader
                .loadClass("androidx.window.extensions.WindowExtensionsProvider")
            val method = provider.getDeclaredMethod("getWindowExtensions")
            val extensions = classLoader
                .loadClass("androidx.window.extensions.WindowExtensions")
            method.returnType == extensions && Modifier.isPublic(method.modifiers)
        }
    }
}
