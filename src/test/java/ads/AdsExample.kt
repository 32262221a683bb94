/*
 * Runs one scripted scenario against a real view. It reads a JSON file that names the starting
 * network, the ads or errors to serve, the view type with its create params, and a list of steps.
 * After each step drives the FlutterHost, the main looper runs and the visible state is printed.
 * At the end the activity's content view is drawn into a PNG. The host must be built before
 * anything is queued, because its constructor empties AdLoader.served.
 */
package ads

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.nativead.NativeAd
import io.flutter.plugin.platform.PlatformView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The host's part for one view, read from a JSON file (see the README):
 * mvn -B -q test -Dtest=AdsExample -Dexample=src/test/resources/examples/native_ad_view.json
 * Prints each channel call and, after each step, what a person would see; ends with a PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AdsExample {
    @Test
    fun run() {
        val file = File(System.getProperty("example") ?: error("give the input as -Dexample=<file>"))
        val input = JSONObject(file.readText())
        val host = FlutterHost()
        // With no network key the host moves from its own cellular start to wifi. The value
        // "none", or any unknown word, leaves no active network.
        val network = input.optString("network", "wifi")
        host.network(network)
        val serve = input.optJSONArray("serve") ?: JSONArray()
        // Entries are queued in file order, so the first load gets the first entry.
        for (i in 0 until serve.length()) AdLoader.served += served(serve.getJSONObject(i))
        // fromJson shapes params as Flutter would pass them. A missing params key gives null args.
        val view = host.create(input.getString("viewType"), fromJson(input.opt("params")) as Map<String, Any?>?)
        show("created", view)
        val steps = input.optJSONArray("steps") ?: JSONArray()
        for (i in 0 until steps.length()) {
            val step = steps.getString(i)
            when {
                step == "foreground" -> host.foreground()
                step == "background" -> host.background()
                // A step such as "wait 30000" moves the looper clock 30000 ms ahead and runs each
                // timer that falls due. A non-number throws NumberFormatException.
                step.startsWith("wait ") -> host.idle(step.removePrefix("wait ").trim().toLong())
                step == "networkLost" -> host.networkLost()
                // Coming back from "none" needs a real network kind, so wifi is used.
                step == "networkAvailable" -> host.networkAvailable(if (network == "none") "wifi" else network)
                step == "dispose" -> view.dispose()
                else -> error("unknown step: $step")
            }
            // Runs the tasks already due, so the printout shows what the step caused, such as a
            // delivered ad.
            host.idle()
            show(step, view)
        }
        val content = host.activity.findViewById<View>(android.R.id.content)
        // Android's createBitmap throws if the content view has a zero width or height.
        val picture = Bitmap.createBitmap(content.width, content.height, Bitmap.Config.ARGB_8888)
        Canvas(picture).apply { drawColor(Color.WHITE) }.also { content.draw(it) }
        // native_ad_view.json writes target/native_ad_view.png, and the target folder must already
        // exist.
        val png = File("target", file.nameWithoutExtension + ".png")
        png.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: ${png.absolutePath}")
    }

    /**
     * An entry with errorCode becomes a failed load. Any other entry becomes an ad whose absent
     * text keys stay null, and whose icon and media appear only when their flags are true.
     */
    private fun served(entry: JSONObject): Any =
        if (entry.has("errorCode")) LoadAdError(entry.getInt("errorCode"), entry.optString("message"))
        else NativeAd(
            headline = entry.optString("headline", null),
            body = entry.optString("body", null),
            callToAction = entry.optString("callToAction", null),
            icon = if (entry.optBoolean("icon")) NativeAd.Image(ColorDrawable(Color.parseColor("#3F51B5"))) else null,
            mediaContent = if (entry.optBoolean("media")) MediaContent(ColorDrawable(Color.parseColor("#8BC34A"))) else null,
            starRating = if (entry.has("starRating")) entry.getDouble("starRating") else null
        )

    /** As Flutter's codec hands params over: objects become Map, arrays List, numbers stay Int or Long. */
    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        // JSON null becomes Kotlin null, so a key set to null looks the same to a lookup as a
        // missing key.
        JSONObject.NULL -> null
        else -> value
    }

    /**
     * isShown needs the view and all its ancestors to be visible and attached. So a visible ad
     * view inside a gone frame prints as hidden.
     */
    private fun show(step: String, view: PlatformView) {
        val root = view.getView()
        val frame = view.adFrame()
        val adView: View? = frame.getChildAt(0)
        fun shown(view: View?) = if (view?.isShown == true) "shown" else "hidden"
        fun hex(color: Int) = String.format("#%08X", color)
        fun text(id: Int) = root.findViewById<TextView>(id)?.let { "\"${it.text}\" ${hex(it.currentTextColor)}" }
        // A gradient prints its colour list and a plain colour prints one hex value. Any other
        // drawable prints its class name, and no background prints null.
        fun background(view: View?) = when (val drawable = view?.background) {
            is GradientDrawable -> drawable.colors?.joinToString(prefix = "[", postfix = "]") { hex(it) }
            is ColorDrawable -> hex(drawable.color)
            else -> drawable?.javaClass?.simpleName
        }
        println("after $step:")
        println("  shimmer ${shown(root.findViewById(R.id.shimmer_layout))}, ad frame ${shown(frame)}, ad view ${shown(adView)}")
        if (adView == null) return
        println("  headline ${text(R.id.ad_headline)}, body ${text(R.id.ad_body)}, " +
                "call to action ${text(R.id.ad_call_to_action)}, label ${text(R.id.ad_label)}")
        println("  backgrounds: ad ${background(adView)}, button ${background(root.findViewById(R.id.ad_call_to_action))}, " +
                "label ${background(root.findViewById(R.id.ad_label))}")
        println("  icon ${shown(root.findViewById(R.id.ad_icon))}, media ${shown(root.findViewById(R.id.ad_media))}, " +
                "stars ${shown(root.findViewById(R.id.ad_stars))}")
    }
}
