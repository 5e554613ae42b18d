package app.window.check

import java.lang.reflect.Modifier
import kotlin.jvm.internal.Lambda

class WindowExtensionsCheck(
    val loaderHolder: ClassLoader,
    val index: Int
) : Lambda<Any>(0), () -> Any {
    /**
     * Index 0 yields the provider class. Any other index yields true only if getWindowExtensions
     * is public and returns WindowExtensions. A missing class or method throws instead.
     */
    override fun invoke(): Any = when (index) {
        0 -> loaderHolder
            .loadClass("androidx.window.extensions.WindowExtensionsProvider")
        else -> {
            val provider = loaderHolder
                .loadClass("androidx.window.extensions.WindowExtensionsProvider")
            val method = provider.getDeclaredMethod("getWindowExtensions")
            val extensions = loaderHolder
                .loadClass("androidx.window.extensions.WindowExtensions")
            method.returnType == extensions && Modifier.isPublic(method.modifiers)
        }
    }
}
