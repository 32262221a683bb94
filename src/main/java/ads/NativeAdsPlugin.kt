/*
 * Attaching to the engine is the only entry point. It hands the registry one anonymous factory per
 * view type. Each create call then builds a fresh channel and passes it, with the context and the
 * args, to the wrapper constructor that the matching lambda supplies.
 */
package ads

import android.content.Context

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Registers the two native ad views with Flutter: "native_ad_view" and "large_native_ad_view".
 * Each view gets the creation args as a Map and a method channel of its own, "<viewType>_<viewId>".
 */
class NativeAdsPlugin : FlutterPlugin {
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        register(binding, "native_ad_view") { context, args, channel ->
            NativeAdViewWrapper(context, args, channel)
        }
        register(binding, "large_native_ad_view") { context, args, channel ->
            LargeNativeAdViewWrapper(context, args, channel)
        }
    }

    private fun register(
        binding: FlutterPlugin.FlutterPluginBinding,
        viewType: String,
        newView: (Context, Map<String, Any>?, MethodChannel) -> PlatformView
    ) {
        binding.platformViewRegistry.registerViewFactory(
            viewType,
            object : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
                // Only the generic part of this cast goes unchecked. Args that are not a map throw
                // ClassCastException at create, and null args reach the wrapper as a null map.
                @Suppress("UNCHECKED_CAST")
                override fun create(context: Context, viewId: Int, args: Any?): PlatformView =
                    newView(
                        context,
                        args as Map<String, Any>?,
                        MethodChannel(binding.binaryMessenger, "${viewType}_$viewId")
                    )
            }
        )
    }
}
