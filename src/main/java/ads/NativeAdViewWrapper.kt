/*
 * Shows a Google Mobile Ads native ad inside a Flutter platform view and keeps it loaded while the
 * app is in the foreground and a network is available. The constructor reads settings from the
 * creation arguments, inflates a container that holds a shimmer placeholder and an ad frame,
 * registers a connectivity callback and subscribes to process lifecycle events. A load can start
 * from the foreground event, a regained network or a 30-second refresh loop on a main-looper
 * handler. Every load goes through loadAd, whose AdLoader callbacks either fill an ad layout
 * through populateAdView or dismiss the ad. The shared flags isActive, isAppInForeground and
 * isAdLoading gate every step, results reach Dart as onAdShown, onAdHidden and onAdFailed on the
 * method channel, and dispose must be the last call.
 */
package ads

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

import io.flutter.plugin.common.MethodChannel

import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView

import io.flutter.plugin.platform.PlatformView

/**
 * args may be null: every read falls back to a default, and populateAdView then applies its
 * separate fallback colour scheme.
 */
class NativeAdViewWrapper (
    private val context: Context,
    private val args: Map<String, Any>?,
    private val methodChannel: MethodChannel
) : PlatformView, LifecycleObserver {
    // Ad-related variables
    private var nativeAd: NativeAd? = null
    /**
     * True from the moment loadAd issues a request until onAdLoaded or onAdFailedToLoad clears it.
     * Every entry point checks this flag, so at most one request is in flight at a time.
     */
    private var isAdLoading: Boolean = false
    private val adUnitId: String
    private val shouldRefresh: Boolean

    // Refresh mechanism
    private val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Cleared only by dispose and never set back. Once it is false, every later load, refresh tick
     * and late ad callback is refused.
     */
    private var isActive: Boolean = true
    /**
     * Starts false and changes only in the lifecycle handlers, so no load can pass the guards
     * until ON_START has been delivered.
     */
    private var isAppInForeground: Boolean = false

    // Views
    private val adContainer: RelativeLayout
    /**
     * Assigned in init. If the inflated layout lacks this id, construction throws before anything
     * else can use it.
     */
    private lateinit var shimmerLayout: ShimmerFrameLayout

    // Connectivity
    private lateinit var connectivityManager: ConnectivityManager
    /**
     * Assigned by registerNetworkCallback during init. dispose unregisters this same instance.
     */
    private lateinit var networkCallback: ConnectivityManager.NetworkCallback

    // Refresh runnable
    private val refreshRunnable = object : Runnable {
        // Loading and rescheduling are decided separately. A tick that skips the load, for example
        // while offline or while a request is pending, still re-posts itself. The loop therefore
        // keeps polling every 30 s until the app leaves the foreground, the view is disposed or
        // refresh is turned off.
        override fun run() {
            if (isActive && isAppInForeground && isNetworkAvailable() && !isAdLoading && shouldRefresh) {
                Log.d("NativeAdViewWrapper", "Refreshing ad")
                loadAd()
            } else {
                Log.d(
                    "NativeAdViewWrapper",
                    "Ad refresh skipped: isActive=$isActive, isAppInForeground=$isAppInForeground, " +
                            "isNetworkAvailable=${isNetworkAvailable()}, isAdLoading=$isAdLoading"
                )
            }
            if (isAppInForeground && isActive && shouldRefresh) {
                Log.d("NativeAdViewWrapper", "Scheduling next ad refresh in 30000 ms")
                handler.postDelayed(this, 30000)
            } else {
                Log.d(
                    "NativeAdViewWrapper",
                    "Ad refresh not scheduled: isAppInForeground=$isAppInForeground, isActive=$isActive"
                )
            }
        }
    }

    init {
        // A missing or non-String adUnitId falls back to the built-in unit id. A non-Boolean
        // shouldRefresh counts as true, and a non-Boolean mediaNative counts as false.
        adUnitId = args?.get("adUnitId") as? String ?: "ca-app-pub-3940256099942544/2247696110"
        shouldRefresh = args?.get("shouldRefresh") as? Boolean ?: true
        val mediaNative = args?.get("mediaNative") as? Boolean ?: false
        // mediaNative chooses the outer container layout here, and loadAd uses it again to choose
        // the ad layout.
        val layoutId = if (mediaNative) R.layout.activity_main_medium_v1 else R.layout.activity_main
        Log.d(
            "NativeAdViewWrapper",
            "Using layout: ${if (mediaNative) "activity_main_medium_v1" else "activity_main"}"
        )
        Log.d(
            "NativeAdViewWrapper",
            "Initializing NativeAdViewWrapper with shouldRefresh=$shouldRefresh"
        )

        // The layout is inflated without a parent, and its root must be a RelativeLayout or this
        // cast throws ClassCastException.
        adContainer = LayoutInflater.from(context).inflate(layoutId, null) as RelativeLayout
        adContainer.setBackgroundColor(Color.TRANSPARENT) // Ensure transparent background

        shimmerLayout = adContainer.findViewById<ShimmerFrameLayout>(R.id.shimmer_layout)
            ?: run {
                Log.e("NativeAdViewWrapper", "shimmer_layout not found in activity_main")
                throw IllegalStateException("shimmer_layout not found in activity_main")
            }
        // This must be assigned before registerNetworkCallback and the first isNetworkAvailable
        // call, because both use it.
        connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shimmerLayout.visibility = View.GONE
        shimmerLayout.stopShimmer()
        Log.d("NativeAdViewWrapper", "Initial shimmer visibility set to GONE")

        // Prints the raw styling arguments to stdout. Nothing here is stored; populateAdView reads
        // the map again each time it runs.
        args?.let { argMap ->
            println("adUnitId: ${argMap["adUnitId"]}")
            println("shouldRefresh: ${argMap["shouldRefresh"]}")
            println("containerGradientColors: ${argMap["containerGradientColors"]}")
            println("ctaGradientColors: ${argMap["ctaGradientColors"]}")
            println("adLabelGradientColors: ${argMap["adLabelGradientColors"]}")
            println("adLabelBorderColor: ${argMap["adLabelBorderColor"]}")
            println("adLabelTextColor: ${argMap["adLabelTextColor"]}")
            println("headlineTextColor: ${argMap["headlineTextColor"]}")
            println("bodyTextColor: ${argMap["bodyTextColor"]}")
            println("ctaTextColor: ${argMap["ctaTextColor"]}")
        }

        registerNetworkCallback()
        // addObserver replays lifecycle events up to the process's current state. If the app is
        // already started, onAppForeground runs inside this call: it sets the foreground flag, may
        // call loadAd and starts the refresh loop.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        // If the app was already started, the replayed onAppForeground has already called loadAd,
        // so this call stops at its isAdLoading guard. Otherwise isAppInForeground is still false,
        // the check fails, and loading waits for ON_START.
        if (isNetworkAvailable() && nativeAd == null && isAppInForeground && isActive) {
            Log.d("NativeAdViewWrapper", "Initial ad load triggered")
            loadAd()
        }
    }

    override fun getView(): View {
        Log.d("NativeAdViewWrapper", "Returning adContainer view")
        return adContainer
    }

    /**
     * ON_STOP of the process lifecycle. stopAdRefresh clears every pending message on the handler,
     * which includes network events that have been posted but not yet handled.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackground() {
        Log.d("NativeAdViewWrapper", "App moved to background")
        isAppInForeground = false
        stopAdRefresh()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForeground() {
        Log.d("NativeAdViewWrapper", "App moved to foreground")
        isAppInForeground = true
        // This loads immediately only when no ad is held. An ad kept from before backgrounding
        // stays in place until the refresh loop or a network event replaces it.
        if (isNetworkAvailable() && nativeAd == null && !isAdLoading && isActive) {
            Log.d("NativeAdViewWrapper", "Foreground: Triggering ad load")
            loadAd()
        }
        // startAdRefresh removes any queued tick first, so repeated ON_START events never run two
        // loops.
        startAdRefresh()
    }

    override fun dispose() {
        Log.d("NativeAdViewWrapper", "Disposing NativeAdViewWrapper: stopping all ad activity")
        isActive = false
        nativeAd?.destroy()
        nativeAd = null

        // Clear ad container
        adContainer.findViewById<FrameLayout>(R.id.native_ad_frame)?.removeAllViews()

        // Unregister network callback
        connectivityManager.unregisterNetworkCallback(networkCallback)

        // Stop shimmer animation and ensure it's hidden
        shimmerLayout.stopShimmer()
        shimmerLayout.visibility = View.GONE

        // Stop ad refresh
        handler.removeCallbacksAndMessages(null)

        // Unsubscribe from lifecycle events
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)

        Log.d("NativeAdViewWrapper", "NativeAdViewWrapper fully disposed: isActive=$isActive")
    }

    private fun registerNetworkCallback() {
        // ConnectivityManager delivers these callbacks off the main thread. Posting them to the
        // main-looper handler keeps every flag read and view change on the main thread.
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                handler.post { handleNetworkAvailable() }
            }

            override fun onLost(network: Network) {
                handler.post { handleNetworkLost() }
            }
        }
        // The request asks only for internet capability. isNetworkAvailable narrows this further
        // to Wi-Fi or cellular when a load actually runs.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        connectivityManager.registerNetworkCallback(request, networkCallback)
    }

    private fun handleNetworkAvailable() {
        // Unlike onAppForeground, this path does not check nativeAd, so a regained network
        // replaces any ad that is currently held.
        if (isAppInForeground && !isAdLoading && isActive) {
            Log.d("NativeAdViewWrapper", "Network available, loading ad")
            showShimmer()
            loadAd()
        } else {
            Log.d(
                "NativeAdViewWrapper",
                "Network available but ad load skipped: isAppInForeground=$isAppInForeground, " +
                        "isAdLoading=$isAdLoading, isActive=$isActive"
            )
        }
    }

    /**
     * Each lost network dismisses the current ad and sends onAdHidden. A new ad comes only from a
     * later onAvailable, a foreground event or a refresh tick.
     */
    private fun handleNetworkLost() {
        Log.d("NativeAdViewWrapper", "Network lost, dismissing and hiding ad")
        dismissAd()
    }

    private fun startAdRefresh() {
        handler.removeCallbacks(refreshRunnable)
        if (isAppInForeground && isActive && shouldRefresh) {
            Log.d("NativeAdViewWrapper", "Starting ad refresh loop")
            // The first tick runs 30 s after start, not immediately. An immediate load, if any,
            // comes from the caller.
            handler.postDelayed(refreshRunnable, 30000)
        } else {
            Log.d(
                "NativeAdViewWrapper",
                "Ad refresh not started: isAppInForeground=$isAppInForeground, isActive=$isActive"
            )
        }
    }

    private fun stopAdRefresh() {
        Log.d("NativeAdViewWrapper", "Stopping ad refresh loop")
        // Passing null removes every runnable and message on this handler, not only
        // refreshRunnable.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * nativeAd is cleared before hideShimmer runs, so the frame ends up GONE. onAdHidden is sent
     * even when no ad was being shown.
     */
    private fun dismissAd() {
        Log.d("NativeAdViewWrapper", "Dismissing ad")
        nativeAd?.destroy()
        nativeAd = null
        adContainer.findViewById<FrameLayout>(R.id.native_ad_frame)?.removeAllViews()
        hideShimmer()
        methodChannel.invokeMethod("onAdHidden", null)
    }

    /**
     * Only Wi-Fi or cellular transport counts. No active network, no capabilities or any other
     * transport, such as Ethernet alone, returns false.
     */
    private fun isNetworkAvailable(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        val isAvailable =
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(
                NetworkCapabilities.TRANSPORT_CELLULAR
            )
        Log.d("NativeAdViewWrapper", "Network available: $isAvailable")
        return isAvailable
    }

    /**
     * The guards run in a fixed order: disposed, already loading, offline, then background. Only
     * the offline guard reports to Dart; the others return silently.
     */
    private fun loadAd() {
        if (!isActive) {
            Log.d("NativeAdViewWrapper", "Ad load skipped: view is not active")
            return
        }

        if (isAdLoading) {
            Log.w("NativeAdViewWrapper", "Ad load skipped: already loading")
            return
        }

        if (!isNetworkAvailable()) {
            Log.w("NativeAdViewWrapper", "Ad load skipped: no internet connection")
            // Nothing is in flight at this point, so clearing the flag lets hideShimmer and later
            // attempts see a consistent idle state.
            isAdLoading = false
            hideShimmer()
            methodChannel.invokeMethod(
                "onAdFailed", mapOf("error" to "No internet connection", "code" to -1)
            )
            return
        }

        if (!isAppInForeground) {
            Log.d("NativeAdViewWrapper", "Ad load skipped: app is not in foreground")
            return
        }

        // The flag must be set before showShimmer, because showShimmer does nothing unless
        // isAdLoading is true.
        isAdLoading = true
        showShimmer()
        Log.d("NativeAdViewWrapper", "Loading native ad")

        // The ad layout follows the same flag as the container: the medium layout carries a
        // MediaView, the small one does not.
        val mediaNative = args?.get("mediaNative") as? Boolean ?: false
        val layoutId = if (mediaNative) R.layout.medium_native_v1 else R.layout.sm_native_v1
        Log.d(
            "NativeAdViewWrapper",
            "Using layout: ${if (mediaNative) "medium_native_v1" else "sm_native_v1"}"
        )

        // A new AdLoader is built for each call and requests one ad. Exactly one of its two
        // callbacks ends the request by clearing isAdLoading.
        val adLoader = AdLoader
            .Builder(context, adUnitId)
            .forNativeAd { ad -> onAdLoaded(layoutId, ad) }
            .withAdListener(object : AdListener() {
                // On failure the currently held ad is destroyed as well. Dart receives onAdHidden
                // from dismissAd, followed by onAdFailed with the SDK's message and code.
                override fun onAdFailedToLoad(error: LoadAdError) {
                    isAdLoading = false
                    dismissAd()
                    Log.e(
                        "NativeAdViewWrapper",
                        "Ad failed to load: ${error.message} (Code: ${error.code})"
                    )
                    hideShimmer()
                    methodChannel.invokeMethod(
                        "onAdFailed",
                        mapOf("error" to error.message, "code" to error.code)
                    )
                }
            })
            .withNativeAdOptions(NativeAdOptions.Builder().build())
            .build()
        adLoader.loadAd(AdRequest.Builder().build())
    }

    /**
     * On success the new ad replaces the old one, the frame is refilled and the loading state is
     * cleared, provided the view is still active and in the foreground.
     */
    private fun onAdLoaded(layoutId: Int, ad: NativeAd) {
        // An ad that arrives after dispose or after backgrounding has no view to show it, so it is
        // destroyed here, and the request counts as finished so that later loads can run.
        if (!isActive || !isAppInForeground) {
            isAdLoading = false
            Log.w(
                "NativeAdViewWrapper",
                "Ad loaded but view is inactive or app is in background, destroying ad"
            )
            ad.destroy()
            return
        }

        Log.d("NativeAdViewWrapper", "Ad loaded successfully: ${ad.headline}")
        // The previous ad is destroyed before the swap, so at most one NativeAd is held at any
        // time.
        nativeAd?.destroy()
        nativeAd = ad

        // Update container visibility
        adContainer.findViewById<FrameLayout>(R.id.native_ad_frame)?.visibility = View.VISIBLE
        // onAdShown is sent before the ad view is inflated and filled.
        methodChannel.invokeMethod("onAdShown", null)
        Log.d("NativeAdViewWrapper", "Ad container shown after loading")
        // The frame is passed as parent with attachToRoot false, so the frame's layout params are
        // applied without attaching the view yet. The layout's root must be a NativeAdView.
        val adView = LayoutInflater.from(context)
            .inflate(layoutId, adContainer.findViewById(R.id.native_ad_frame), false) as NativeAdView
        populateAdView(ad, adView)
        // removeAllViews drops the previous ad view before the new one is added.
        adContainer.findViewById<FrameLayout>(R.id.native_ad_frame)?.apply {
            removeAllViews()
            addView(adView)
        }
        // The flag is cleared before hideShimmer. Because nativeAd is now set and the app is in
        // the foreground, hideShimmer makes the frame VISIBLE.
        isAdLoading = false
        hideShimmer()
        Log.d("NativeAdViewWrapper", "Ad view added to container")
    }

    /**
     * Asset views are looked up by id. A missing id yields null, and the safe casts below then
     * skip that asset.
     */
    private fun populateAdView(ad: NativeAd, adView: NativeAdView) {
        val mediaNative = args?.get("mediaNative") as? Boolean ?: false
        Log.d("NativeAdViewWrapper", "Populating ad view with mediaNative: $mediaNative")

        adView.headlineView = adView.findViewById(R.id.ad_headline)
        adView.bodyView = adView.findViewById(R.id.ad_body)
        adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
        adView.iconView = adView.findViewById(R.id.ad_icon)
        if (mediaNative) {
            adView.mediaView = adView.findViewById<MediaView>(R.id.ad_media)
        }
        adView.starRatingView = adView.findViewById(R.id.ad_stars)

        (adView.headlineView as? TextView)?.text = ad.headline
        (adView.bodyView as? TextView)?.text = ad.body ?: ""
        // Each optional asset is shown when the ad supplies it and set to GONE when it is null, so
        // a reused layout never shows stale content.
        ad.callToAction?.let { callToAction ->
            (adView.callToActionView as? Button)?.apply {
                visibility = View.VISIBLE
                text = callToAction
            }
        } ?: run { adView.callToActionView?.visibility = View.GONE }
        ad.icon?.let { icon ->
            (adView.iconView as? ImageView)?.apply {
                visibility = View.VISIBLE
                setImageDrawable(icon.drawable)
            }
        } ?: run { adView.iconView?.visibility = View.GONE }
        // A MediaView is registered and filled only for the medium layout. The small layout never
        // touches mediaView.
        if (mediaNative) {
            ad.mediaContent?.let { mediaContent ->
                adView.mediaView?.apply {
                    setMediaContent(mediaContent)
                    visibility = View.VISIBLE
                }
            } ?: run { adView.mediaView?.visibility = View.GONE }
        }
        ad.starRating?.let { rating ->
            (adView.starRatingView as? RatingBar)?.apply {
                visibility = View.VISIBLE
                // starRating is a Double and is narrowed to Float for RatingBar.
                setRating(rating.toFloat())
            }
        } ?: run { adView.starRatingView?.visibility = View.GONE }

        // Apply gradient colors
        args?.let {
            // When args is present, each colour key falls back independently to the default given
            // next to it. The null-args branch below uses a different fallback scheme.
            println("Args available, applying gradient colors...")
            // Parse container gradient colors
            val containerColors = getGradientColors(
                it, "containerGradientColors", intArrayOf(
                    Color.parseColor("#E9E9E9"),
                    Color.parseColor("#E9E9E9")
                )
            )
            println("Setting container gradient colors: ${containerColors.contentToString()}")
            adView.background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                containerColors
            ).apply {
                // GradientDrawable corner radii are in pixels, so 12f here and 90f on the button
                // are not density-scaled.
                cornerRadius = 12f
            }
            println("Container gradient background set")

            // Parse CTA gradient colors
            val ctaColors = getGradientColors(
                it, "ctaGradientColors", intArrayOf(
                    Color.parseColor("#2196F3"),
                    Color.parseColor("#2196F3")
                )
            )
            println("Setting CTA gradient colors: ${ctaColors.contentToString()}")
            (adView.callToActionView as? Button)?.apply {
                background = GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    ctaColors
                ).apply {
                    cornerRadius = 90f
                }
                println("CTA gradient background set")
                // Set CTA text color
                val ctaTextColor = toColorInt(it["ctaTextColor"], Color.WHITE)
                println("Setting CTA text color to: $ctaTextColor")
                setTextColor(ctaTextColor)
                println("CTA text color set")
            }

            // Parse ad label colors
            val adLabelGradientColors =
                getGradientColors(it, "adLabelGradientColors", intArrayOf(Color.WHITE, Color.WHITE))
            val adLabelBorderColor = toColorInt(it["adLabelBorderColor"], Color.parseColor("#949494"))
            val adLabelTextColor = toColorInt(it["adLabelTextColor"], Color.BLACK)
            println("Setting ad label gradient colors: ${adLabelGradientColors.contentToString()}")
            println("Setting ad label border color: $adLabelBorderColor")
            println("Setting ad label text color: $adLabelTextColor")
            adView.findViewById<TextView>(R.id.ad_label)?.apply {
                // The gradient background and border are applied only in the small layout. The
                // text colour applies in both layouts.
                if (!mediaNative) {
                    val gradientDrawable = GradientDrawable(
                        GradientDrawable.Orientation.LEFT_RIGHT,
                        adLabelGradientColors
                    ).apply {
                        setStroke(3, adLabelBorderColor)
                        cornerRadius = 12f
                    }
                    background = gradientDrawable
                }
                setTextColor(adLabelTextColor)
                println("Ad label gradient background, border, and text color set")
            }

            // Set headline and body text colors
            val headlineTextColor = toColorInt(it["headlineTextColor"], Color.BLACK)
            println("Setting headline color to: $headlineTextColor")
            (adView.headlineView as? TextView)?.setTextColor(headlineTextColor)
            println("Headline color set")

            val bodyTextColor = toColorInt(it["bodyTextColor"], Color.BLACK)
            println("Setting body color to: $bodyTextColor")
            (adView.bodyView as? TextView)?.setTextColor(bodyTextColor)
            println("Body color set")
        } ?: run {
            // Log if args is null and apply default colors
            println("No args available - using default gradient colors")
            // This scheme is used only when args itself is null. Missing keys in a non-null map
            // use the defaults above instead.
            adView.background =
                GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(Color.RED, Color.BLUE))
            val defaultCtaGradient =
                GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(Color.GREEN, Color.CYAN))
            (adView.callToActionView as? Button)?.background = defaultCtaGradient
            (adView.headlineView as? TextView)?.setTextColor(Color.BLUE)
            (adView.bodyView as? TextView)?.setTextColor(Color.MAGENTA)
        }

        println("Gradient color application complete")
        // setNativeAd runs last, after every asset view has been registered and filled.
        adView.setNativeAd(ad)
        Log.d("NativeAdViewWrapper", "Ad view populated: headline=${ad.headline}")
    }

    private fun showShimmer() {
        // This does nothing unless a request is pending, which is why loadAd sets isAdLoading
        // first. While the shimmer shows, the ad frame is GONE.
        if (isNetworkAvailable() && isActive && isAdLoading) {
            Log.d("NativeAdViewWrapper", "Showing shimmer effect")
            shimmerLayout.visibility = View.VISIBLE
            shimmerLayout.startShimmer()
            adContainer.findViewById<FrameLayout>(R.id.native_ad_frame)?.visibility = View.GONE
        } else {
            Log.d(
                "NativeAdViewWrapper",
                "Shimmer not shown: isNetworkAvailable=${isNetworkAvailable()}, " +
                        "isActive=$isActive, isAdLoading=$isAdLoading"
            )
        }
    }

    private fun hideShimmer() {
        Log.d("NativeAdViewWrapper", "Hiding shimmer effect")
        shimmerLayout.stopShimmer()
        shimmerLayout.visibility = View.GONE
        // The frame is visible only when an ad is held and the app is in the foreground. In every
        // other case, including after dismissAd, it is GONE.
        adContainer.findViewById<FrameLayout>(R.id.native_ad_frame)?.visibility =
            if (nativeAd != null && isAppInForeground) View.VISIBLE else View.GONE
        Log.d(
            "NativeAdViewWrapper",
            "Ad container visibility set to: ${if (nativeAd != null && isAppInForeground) "VISIBLE" else "GONE"}"
        )
    }

    /**
     * Only the first two list entries are used, and each falls back separately to the default at
     * its own index. A missing key, a non-list value or fewer than two entries returns the
     * defaults unchanged. For example, [4280391411L, "red"] yields [-14575885, defaultColors[1]].
     */
    private fun getGradientColors(
        args: Map<String, Any>,
        key: String,
        defaultColors: IntArray
    ): IntArray {
        val colors = args[key] as? List<*>
        return if (colors != null && colors.size >= 2) {
            intArrayOf(toColorInt(colors[0], defaultColors[0]), toColorInt(colors[1], defaultColors[1]))
        } else {
            defaultColors
        }
    }

    /**
     * Values from the channel may arrive as Int or Long depending on their size. Long.toInt keeps
     * the low 32 bits, so 0xFF2196F3 as Long (4280391411) becomes -14575885, which is the same
     * ARGB value. A String, Double or null returns the default.
     */
    private fun toColorInt(value: Any?, defaultColor: Int): Int {
        return when (value) {
            is Int -> value
            is Long -> value.toInt()
            else -> {
                println("Warning: value is not Int or Long, using default. Value: $value, Type: ${value?.javaClass}")
                defaultColor
            }
        }
    }
}
