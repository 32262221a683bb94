/*
 * Each test builds views through the plugin on a FlutterHost, queues ads or errors in
 * AdLoader.served, and steps the main looper clock. It then checks the view tree and the exact
 * list of channel calls. start and some tests replace host, so each scenario begins with an empty
 * queue, an empty call log and view ids from 0. The loops over both view types rely on that reset
 * for each pass.
 */
package ads

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import io.flutter.plugin.platform.PlatformView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What each view does, through the plugin as Flutter calls it, then the rules that rest beneath it. */
@RunWith(RobolectricTestRunner::class)
class NativeAdViewsTest {
    /**
     * start reassigns this field, so all code after start uses the new host.
     */
    private var host = FlutterHost()
    /**
     * These are fields so that assertSame can prove the views show these exact drawables.
     */
    private val icon = ColorDrawable(Color.BLUE)
    private val media = ColorDrawable(Color.GREEN)
    /** Each view type with its refresh period. */
    private val both = listOf("native_ad_view" to 30000L, "large_native_ad_view" to 10000L)

    /**
     * Every ad carries all assets, with a rating of 4.0. Only the headline varies.
     */
    private fun ad(headline: String = "Headline") =
        NativeAd(headline, "Body", "Open", NativeAd.Image(icon), MediaContent(media), 4.0)

    /** A new host with these ads queued, one view created, and the app in the foreground. */
    private fun start(viewType: String, args: Map<String, Any?>?, vararg served: Any): PlatformView {
        host = FlutterHost()
        AdLoader.served.addAll(served)
        // No idle runs here, so any load that was posted has not yet been delivered.
        return host.create(viewType, args).also { host.foreground() }
    }

    /**
     * The ad view is the frame's first child, so this returns null while the frame is empty.
     */
    private fun PlatformView.adView() = adFrame().getChildAt(0) as NativeAdView?

    private fun PlatformView.headline() = (adView()?.headlineView as TextView?)?.text?.toString()

    /**
     * This reads the shimmer's own visibility rather than isShown.
     */
    private fun PlatformView.shimmer() = getView().findViewById<View>(R.id.shimmer_layout).visibility

    /**
     * This throws unless the background is a GradientDrawable with colours set.
     */
    private fun colors(drawable: Drawable?) = (drawable as GradientDrawable).colors!!.toList()

    /**
     * Kotlin types literals such as 0xFFE9E9E9 as Long. toInt keeps the low 32 bits, which gives
     * the ARGB int that Android uses.
     */
    private fun colors(vararg values: Long) = values.map { it.toInt() }

    @Test
    fun startCreatesEachViewWithItsOwnChannel() {
        val small = host.create("native_ad_view", null)
        val large = host.create("large_native_ad_view", null)
        assertTrue(small is NativeAdViewWrapper)
        assertTrue(large is LargeNativeAdViewWrapper)
        host.foreground()
        host.idle()
        assertEquals(
            listOf(
                "native_ad_view_0 onAdHidden null", "native_ad_view_0 onAdFailed {error=No fill, code=3}",
                "large_native_ad_view_1 onAdHidden null", "large_native_ad_view_1 onAdFailed {error=No fill, code=3}"
            ),
            host.calls
        )
    }

    @Test
    fun smallAdShowsStyledFromArgs() {
        host.network("wifi")
        AdLoader.served += ad()
        val view = host.create(
            "native_ad_view",
            mapOf("headlineTextColor" to 0xFF00FF00L, "bodyTextColor" to "red", "shouldRefresh" to false)
        )
        host.foreground()
        // Before idle the delivery is still posted, so the shimmer shows and the frame stays gone.
        assertEquals(View.VISIBLE, view.shimmer())
        assertEquals(View.GONE, view.adFrame().visibility)
        host.idle()
        assertEquals(View.GONE, view.shimmer())
        assertEquals(View.VISIBLE, view.adFrame().visibility)
        val adView = view.adView()!!
        assertEquals("Headline", view.headline())
        assertEquals("Body", (adView.bodyView as TextView).text)
        assertEquals("Open", (adView.callToActionView as TextView).text)
        assertSame(icon, (adView.iconView as ImageView).drawable)
        // 0xFF00FF00 gives opaque green. The string "red" for the body gives black, not red.
        assertEquals(Color.GREEN, (adView.headlineView as TextView).currentTextColor)
        assertEquals(Color.BLACK, (adView.bodyView as TextView).currentTextColor)
        // No container colours were passed, so the background is a two-stop gradient of
        // 0xFFE9E9E9.
        assertEquals(colors(0xFFE9E9E9, 0xFFE9E9E9), colors(adView.background))
        assertTrue(adView.findViewById<View>(R.id.ad_label).background is GradientDrawable)
        // Without mediaNative the small view has no media view.
        assertNull(adView.mediaView)
        // The small view sends only onAdShown and no onAdLoaded, unlike the large view.
        assertEquals(listOf("native_ad_view_0 onAdShown null"), host.calls)
    }

    @Test
    fun mediumAdFillsMediaAndKeepsLabelBackground() {
        // mediaNative brings in a media view that is filled from the ad's media content.
        val view = start("native_ad_view", mapOf("mediaNative" to true, "adLabelTextColor" to 0xFF000000L), ad())
        host.idle()
        val adView = view.adView()!!
        assertSame(media, (adView.mediaView!!.getChildAt(0) as ImageView).drawable)
        val label = adView.findViewById<TextView>(R.id.ad_label)
        // The label keeps its flat 0xFFF57C00 fill, while its text takes the given colour.
        assertEquals(0xFFF57C00.toInt(), (label.background as ColorDrawable).color)
        assertEquals(Color.BLACK, label.currentTextColor)
        assertEquals(listOf("native_ad_view_0 onAdShown null"), host.calls)
    }

    @Test
    fun largeAdLoadsShowsAndTakesItsOwnDefaults() {
        // Empty args give the large view its own defaults, which differ from the small view's.
        val view = start("large_native_ad_view", emptyMap(), ad())
        host.idle()
        assertEquals(listOf("large_native_ad_view_0 onAdLoaded null", "large_native_ad_view_0 onAdShown null"), host.calls)
        val adView = view.adView()!!
        assertEquals("Headline", view.headline())
        assertSame(icon, (adView.iconView as ImageView).drawable)
        assertSame(media, (adView.mediaView!!.getChildAt(0) as ImageView).drawable)
        assertEquals(colors(0xFF000000, 0xFF000000), colors(adView.background))
        assertEquals(colors(0xFF00D315, 0xFF00D315), colors(adView.callToActionView!!.background))
        assertEquals(Color.WHITE, (adView.headlineView as TextView).currentTextColor)
    }

    @Test
    fun failureHidesTheAdThenReportsTheError() {
        for ((viewType, period) in both) {
            // The ad shows first, and one refresh period later the next load gets the queued
            // error.
            val view = start(viewType, null, ad(), LoadAdError(0, "Internal error"))
            host.idle(period)
            // A failed refresh removes the ad that was shown rather than keeping it.
            assertNull(view.adView())
            assertEquals(View.GONE, view.adFrame().visibility)
            val channel = "${viewType}_0"
            assertEquals(
                listOf("$channel onAdHidden null", "$channel onAdFailed {error=Internal error, code=0}"),
                host.calls.takeLast(2)
            )
            // The queue is empty, yet the last call is a no-internet failure with code -1 rather
            // than No fill. So the view reports this failure itself when ethernet becomes
            // available.
            host.networkAvailable("ethernet")
            host.idle()
            assertEquals("$channel onAdFailed {error=No internet connection, code=-1}", host.calls.last())
            view.dispose()
        }
    }

    @Test
    fun refreshReplacesTheAdEachPeriodInTheForegroundOnly() {
        for ((viewType, period) in both) {
            val first = ad("first")
            // Trace for the small view, with a period of 30000: at 29500 "first" still shows. At
            // 30000 "second" replaces it and "first" is destroyed. At 60000 "third" shows.
            val view = start(viewType, null, first, ad("second"), ad("third"), ad("fourth"))
            host.idle(period - 500)
            assertEquals("first", view.headline())
            host.idle(500)
            assertEquals("second", view.headline())
            assertTrue(first.isDestroyed)
            host.idle(period - 500)
            assertEquals("second", view.headline())
            host.idle(500)
            assertEquals("third", view.headline())
            // Three periods in the background take nothing from the queue. After the return only
            // "fourth" is left, so returning with an ad shown does not load at once.
            host.background()
            host.idle(3 * period)
            host.foreground()
            host.idle()
            assertEquals(1, AdLoader.served.size)
            // A full period after the return brings "fourth".
            host.idle(period)
            assertEquals("fourth", view.headline())
            view.dispose()

            // With shouldRefresh false, "only" stays for three periods and "never" is never taken.
            val noRefresh = start(viewType, mapOf("shouldRefresh" to false), ad("only"), ad("never"))
            host.idle(3 * period)
            assertEquals("only", noRefresh.headline())
            assertEquals(1, AdLoader.served.size)
            noRefresh.dispose()
        }
    }

    @Test
    fun lostNetworkHidesTheAdAndAnAvailableOneLoads() {
        for ((viewType, _) in both) {
            val first = ad("first")
            // Refresh is off, so only the network events can cause the second load.
            val view = start(viewType, mapOf("shouldRefresh" to false), first, ad("second"))
            host.idle()
            host.networkLost()
            host.idle()
            assertNull(view.adView())
            assertTrue(first.isDestroyed)
            // Losing the network destroys the shown ad and ends with onAdHidden. Getting a network
            // back loads at once, without waiting a period.
            assertEquals("${viewType}_0 onAdHidden null", host.calls.last())
            host.networkAvailable("cellular")
            host.idle()
            assertEquals("second", view.headline())
            view.dispose()
        }
    }

    @Test
    fun disposeStopsEverythingAndDestroysALateAd() {
        for ((viewType, period) in both) {
            val late = ad("late")
            val view = start(viewType, null, late, ad("never"))
            // The load was taken before dispose ("never" is left queued), so "late" still arrives.
            // It must then be destroyed without being shown.
            view.dispose()
            host.idle(3 * period)
            assertTrue(late.isDestroyed)
            assertNull(view.adView())
            // After dispose, neither lifecycle changes, the network nor a full period starts a
            // load or sends any call.
            host.background()
            host.foreground()
            host.networkAvailable("wifi")
            host.idle(period)
            assertEquals(1, AdLoader.served.size)
            assertEquals(emptyList<String>(), host.calls)
        }
    }

    @Test
    fun colourArgsTakeIntOrLongAndFallBackPerEntry() {
        // Colours are parsed per entry. The Int 0xFF2196F3 and the Long 4280391411 are the same
        // colour. "bad" falls back to that slot's default. A one-entry list is not used, and the
        // label gets white on both stops.
        val args = mapOf(
            "containerGradientColors" to listOf(0xFF2196F3.toInt(), 4280391411L),
            "ctaGradientColors" to listOf(0xFF000000L, "bad"),
            "adLabelGradientColors" to listOf(0xFF000000L)
        )
        // There are three views and three alike ads, so it does not matter which view gets which.
        AdLoader.served.addAll(listOf(ad(), ad(), ad()))
        val small = host.create("native_ad_view", args)
        val large = host.create("large_native_ad_view", args)
        val noArgs = host.create("native_ad_view", null)
        host.foreground()
        host.idle()
        // The call-to-action's second stop falls back to each type's own default.
        for ((view, ctaDefault) in listOf(small to 0xFF2196F3, large to 0xFF00D315)) {
            val adView = view.adView()!!
            assertEquals(colors(0xFF2196F3, 0xFF2196F3), colors(adView.background))
            assertEquals(colors(0xFF000000, ctaDefault), colors(adView.callToActionView!!.background))
            val label = adView.findViewById<TextView>(R.id.ad_label)
            assertEquals(colors(0xFFFFFFFF, 0xFFFFFFFF), colors(label.background))
            assertEquals(Color.BLACK, label.currentTextColor)
        }
        // With null args the small view shows red-blue and green-cyan gradients, a blue headline
        // and a magenta body. These differ from the 0xFFE9E9E9 and black it shows when args are a
        // map without those keys.
        val plain = noArgs.adView()!!
        assertEquals(listOf(Color.RED, Color.BLUE), colors(plain.background))
        assertEquals(listOf(Color.GREEN, Color.CYAN), colors(plain.callToActionView!!.background))
        assertEquals(Color.BLUE, (plain.headlineView as TextView).currentTextColor)
        assertEquals(Color.MAGENTA, (plain.bodyView as TextView).currentTextColor)
    }

    @Test
    fun backgroundGatesLoadsDestroysAnAdThatArrivesThereAndLoadsAgainOnReturn() {
        for ((viewType, _) in both) {
            host = FlutterHost()
            val late = ad()
            AdLoader.served += late
            val view = host.create(viewType, null)
            host.networkAvailable("wifi")
            // A minute in the background, even with wifi, takes nothing from the queue.
            host.idle(60000)
            assertEquals(listOf(late), AdLoader.served.toList())
            // The brief foreground starts a load whose ad arrives only after the return to the
            // background, where it is destroyed unshown.
            host.foreground()
            host.background()
            host.idle()
            assertTrue(late.isDestroyed)
            assertNull(view.adView())
            assertFalse(host.calls.any { it.endsWith("onAdShown null") })
            AdLoader.served += ad("next")
            // Returning to the foreground with no ad shown loads at once.
            host.foreground()
            host.idle()
            assertEquals("next", view.headline())
            view.dispose()
        }
    }
}
