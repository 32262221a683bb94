// Stand-in for Flutter's platform view classes (the host is not served here): only the members
// that this plugin calls. The host implements PlatformViewRegistry and creates views through it.
package io.flutter.plugin.platform

import android.content.Context
import android.view.View
import io.flutter.plugin.common.MessageCodec

/**
 * Flutter's interface also has default attach and input hooks, which are absent here.
 */
interface PlatformView {
    fun getView(): View
    fun dispose()
}

abstract class PlatformViewFactory(val createArgsCodec: MessageCodec<Any?>?) {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}

fun interface PlatformViewRegistry {
    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean
}
