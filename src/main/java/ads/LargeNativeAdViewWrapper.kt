/*
 * Hosts a Google Mobile Ads native ad inside a Flutter platform view and keeps it loaded and
 * refreshed while the process is in the foreground and a network is up. The constructor inflates a
 * container and registers a connectivity callback and a process-lifecycle observer. Lifecycle
 * events, network events and a 10-second main-thread timer all lead into loadAd, which checks the
 * shared flags isActive, isAppInForeground and isLoading. A loaded ad is bound by populateAdView,
 * which styles it from colours in the creation args. Results are reported to Dart through
 * methodChannel calls such as onAdLoaded, onAdShown, onAdHidden and onAdFailed, and dispose
 * detaches the network, timer and lifecycle hooks.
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

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView

import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

/**
 * args holds the Flutter creation parameters; every key is optional, and a missing or mistyped
 * value falls back to a default.
 */
class LargeNativeAdViewWrapper(
    private val context: Context,
    private val args: Map<String, Any?>?,
    private val methodChannel: MethodChannel
) : PlatformView, LifecycleObserver {

    /**
     * The ad currently attached. A replaced ad is destroyed first, and this is null before the
     * first load, after dismissAd and after dispose.
     */
    private var nativeAd: NativeAd? = null
    /**
     * True only between the request in loadAd and its success or failure callback. It keeps the
     * timer, the foreground event and the network callback from stacking requests.
     */
    private var isLoading = false
    private lateinit var networkCallback: ConnectivityManager.NetworkCallback
    /**
     * Starts false and is set only by the ON_START and ON_STOP observers, so nothing loads until
     * the process lifecycle reports started.
     */
    private var isAppInForeground = false
    /**
     * Runs the refresh timer and the posted network events on the main looper, so those paths
     * touch the flags on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Cleared once in dispose and never set again; ad callbacks that arrive late check it and drop
     * their result.
     */
    private var isActive = true
    /**
     * Falls back to a fixed default unit id when args has no String under adUnitId.
     */
    private val adUnitId =
        args?.get("adUnitId") as? String ?: "ca-app-pub-3940256099942544/2247696110"
    /**
     * When false the timer is never scheduled, but the first load and network-driven loads still
     * happen.
     */
    private val shouldRefresh = args?.get("shouldRefresh") as? Boolean ?: true
    private val adContainer: RelativeLayout
    /**
     * A self-rescheduling timer. Each run tries one load and reposts itself 10000 ms later while
     * foreground, active and shouldRefresh all hold. A tick skipped for lack of network or an
     * in-flight load therefore does not end the loop.
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            if (isActive && isAppInForeground && isNetworkAvailable() && !isLoading && shouldRefresh) {
                Log.d("LargeNativeAdViewWrapper", "Refreshing ad")
                loadAd()
            } else {
                Log.d("LargeNativeAdViewWrapper", "Ad refresh skipped: isActive=${isActive}, isAppInForeground=${isAppInForeground}, isNetworkAvailable=${isNetworkAvailable()}, isAdLoading=${isLoading}")
            }
            if (isAppInForeground && isActive && shouldRefresh) {
                Log.d("LargeNativeAdViewWrapper", "Scheduling next ad refresh in 10000 ms")
                handler.postDelayed(this, 10000)
            } else {
                Log.d("LargeNativeAdViewWrapper", "Ad refresh not scheduled: isAppInForeground=${isAppInForeground}, isActive=${isActive}")
            }
        }
    }

    private lateinit var connectivityManager: ConnectivityManager

    companion object {
        /**
         * Flutter's standard codec sends integers that fit in 32 bits as Int and larger ones as
         * Long, so opaque ARGB colours arrive as Long. toInt keeps the low 32 bits: for example
         * 0xFF00D315 = 4278244117L becomes -16723179, the same packed colour. Strings, doubles and
         * null give defaultValue.
         */
        private fun parseColorOrDefault(value: Any?, defaultValue: Int): Int {
            return when (value) {
                is Int -> value
                is Long -> value.toInt()
                else -> {
                    System.out.println("Warning: value is not Int or Long, using default. Value: $value, Type: ${value?.javaClass}")
                    defaultValue
                }
            }
        }
    }

    init {
        Log.d("LargeNativeAdViewWrapper", "Initializing LargeNativeAdViewWrapper with shouldRefresh=$shouldRefresh")
        // Inflated without a parent; getView hands this root to Flutter, which places it.
        adContainer = LayoutInflater.from(context)
            .inflate(R.layout.large_native_ad_container, null) as RelativeLayout
        adContainer.setBackgroundColor(Color.TRANSPARENT) // Ensure transparent background
        connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        Log.d("LargeNativeAdViewWrapper", "Initialization complete")

        // Debug: Print received args
        args?.let {
            System.out.println("adUnitId: ${it["adUnitId"]}")
            System.out.println("shouldRefresh: ${it["shouldRefresh"]}")
            System.out.println("containerGradientColors: ${it["containerGradientColors"]}")
            System.out.println("ctaGradientColors: ${it["ctaGradientColors"]}")
            System.out.println("adLabelGradientColors: ${it["adLabelGradientColors"]}")
            System.out.println("adLabelBorderColor: ${it["adLabelBorderColor"]}")
            System.out.println("adLabelTextColor: ${it["adLabelTextColor"]}")
            System.out.println("headlineTextColor: ${it["headlineTextColor"]}")
            System.out.println("bodyTextColor: ${it["bodyTextColor"]}")
            System.out.println("ctaTextColor: ${it["ctaTextColor"]}")
        }
        // networkCallback is lateinit and dispose unregisters it, so it must be assigned here. Its
        // onAvailable for an already connected network is posted to the handler rather than run
        // inline.
        registerNetworkCallback()
        // Adding an observer replays lifecycle events up to the current state. If the process is
        // already started, onAppForeground runs here, sets isAppInForeground and may start the
        // first load and the timer.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        // Usually a no-op. isAppInForeground is only true here if the replay above ran, and then
        // that load has already set isLoading, so loadAd returns early.
        if (isNetworkAvailable() && nativeAd == null && isAppInForeground && isActive) {
            Log.d("LargeNativeAdViewWrapper", "Initial ad load triggered")
            loadAd()
        }
    }

    private fun showAdContainer() {
        Log.d("LargeNativeAdViewWrapper", "Showing ad container")
        adContainer.findViewById<FrameLayout>(R.id.native_ad_view)?.visibility = View.VISIBLE
    }

    fun startRefreshLoop() {
        // Removing the pending run first keeps repeated calls, such as one per ON_START, from
        // running two loops at once.
        handler.removeCallbacks(refreshRunnable)
        if (isAppInForeground && isActive && shouldRefresh) {
            Log.d("LargeNativeAdViewWrapper", "Starting ad refresh loop")
            handler.postDelayed(refreshRunnable, 10000)
        } else {
            Log.d("LargeNativeAdViewWrapper", "Ad refresh not started: isAppInForeground=${isAppInForeground}, isActive=${isActive}")
        }
    }

    fun stopRefreshLoop() {
        Log.d("LargeNativeAdViewWrapper", "Stopping ad refresh loop")
        // Clears every pending message on this handler, not just the timer. This includes network
        // events already posted by networkCallback.
        handler.removeCallbacksAndMessages(null)
    }

    override fun dispose() {
        Log.d("LargeNativeAdViewWrapper", "Disposing LargeNativeAdViewWrapper: stopping all ad activity")
        // Cleared first so that a load still in flight destroys its ad in forNativeAd instead of
        // attaching it to the disposed view.
        isActive = false
        nativeAd?.destroy()
        nativeAd = null
        adContainer.findViewById<FrameLayout>(R.id.native_ad_view)?.removeAllViews()
        // Undoes the registration made in registerNetworkCallback during init.
        connectivityManager.unregisterNetworkCallback(networkCallback)
        handler.removeCallbacksAndMessages(null)
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
        Log.d("LargeNativeAdViewWrapper", "LargeNativeAdViewWrapper fully disposed: isActive=${isActive}")
    }

    override fun getView(): View {
        Log.d("LargeNativeAdViewWrapper", "Returning adContainer view")
        return adContainer
    }

    /**
     * ON_STOP of the process lifecycle. The current ad stays attached and visible; only the timer
     * and pending posts are dropped.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackground() {
        Log.d("LargeNativeAdViewWrapper", "App moved to background")
        isAppInForeground = false
        stopRefreshLoop()
    }

    /**
     * Loads at once only when no ad is held. An existing ad is kept until the timer's first tick
     * 10000 ms later.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForeground() {
        Log.d("LargeNativeAdViewWrapper", "App moved to foreground")
        isAppInForeground = true
        if (isNetworkAvailable() && nativeAd == null && !isLoading && isActive) {
            Log.d("LargeNativeAdViewWrapper", "Foreground: Triggering ad load")
            loadAd()
        }
        startRefreshLoop()
    }

    /**
     * Used on network loss and load failure. It frees the ad, empties and hides the slot, and
     * sends onAdHidden to Dart even if no ad was shown.
     */
    private fun dismissAd() {
        Log.d("LargeNativeAdViewWrapper", "Dismissing ad")
        nativeAd?.destroy()
        nativeAd = null
        adContainer.findViewById<FrameLayout>(R.id.native_ad_view)?.removeAllViews()
        hideAdContainer()
        methodChannel.invokeMethod("onAdHidden", null)
    }

    private fun hideAdContainer() {
        Log.d("LargeNativeAdViewWrapper", "Hiding ad container")
        adContainer.findViewById<FrameLayout>(R.id.native_ad_view)?.visibility = View.GONE
    }

    /**
     * Counts only Wi-Fi or cellular transports on the active network. For example, an active
     * ethernet-only network returns false and blocks loading.
     */
    private fun isNetworkAvailable(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        val isNetworkAvailable =
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        Log.d("LargeNativeAdViewWrapper", "Network available: $isNetworkAvailable")
        return isNetworkAvailable
    }

    /**
     * The guard order matters. The inactive and in-flight checks come first and return silently. A
     * missing network then hides the slot and reports onAdFailed with code -1, even while in the
     * background. Only after that is the foreground checked.
     */
    private fun loadAd() {
        if (!isActive) {
            Log.d("LargeNativeAdViewWrapper", "Ad load skipped: view is not active")
            return
        }
        if (isLoading) {
            Log.w("LargeNativeAdViewWrapper", "Ad load skipped: already loading")
            return
        }
        if (!isNetworkAvailable()) {
            Log.w("LargeNativeAdViewWrapper", "Ad load skipped: no internet connection")
            isLoading = false
            hideAdContainer()
            methodChannel.invokeMethod(
                "onAdFailed",
                mapOf("error" to "No internet connection", "code" to -1)
            )
            return
        }
        if (!isAppInForeground) {
            Log.d("LargeNativeAdViewWrapper", "Ad load skipped: app is not in foreground")
            return
        }
        // Set before the request and cleared when the ad arrives or in onAdFailedToLoad. While it
        // is true, every other load path returns early.
        isLoading = true
        Log.d("LargeNativeAdViewWrapper", "Loading native ad")
        val adLoader = AdLoader.Builder(context, adUnitId)
            .forNativeAd { ad: NativeAd ->
                if (isActive && isAppInForeground) {
                    // Dart gets onAdLoaded and onAdShown before the new view is built and attached
                    // below.
                    methodChannel.invokeMethod("onAdLoaded", null)
                    Log.d("LargeNativeAdViewWrapper", "Ad loaded successfully: ${ad.headline}")
                    // The old ad is destroyed only now, so on refresh the previous creative stays
                    // on screen until a replacement arrives.
                    nativeAd?.destroy()
                    nativeAd = ad
                    showAdContainer()
                    methodChannel.invokeMethod("onAdShown", null)
                    Log.d("LargeNativeAdViewWrapper", "Ad container shown after loading")

                    // Inflated with the frame as parent only to get its layout params.
                    // attachToRoot is false so that removeAllViews below can swap it in as the
                    // single child.
                    val inflatedView = LayoutInflater.from(context)
                        .inflate(
                            R.layout.large_native_ad_layout,
                            adContainer.findViewById(R.id.native_ad_view),
                            false
                        ) as NativeAdView
                    populateAdView(ad, inflatedView)
                    adContainer.findViewById<FrameLayout>(R.id.native_ad_view)?.apply {
                        removeAllViews()
                        addView(inflatedView)
                    }
                    isLoading = false
                    Log.d("LargeNativeAdViewWrapper", "Ad view added to container")
                } else {
                    Log.w(
                        "LargeNativeAdViewWrapper",
                        "Ad loaded but view is inactive or app is in background, destroying ad"
                    )
                    isLoading = false
                    ad.destroy()
                }
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    isLoading = false
                    // Clears any ad still shown, so a failed refresh leaves a hidden empty slot
                    // rather than the previous ad. Dart sees onAdHidden and then onAdFailed.
                    dismissAd()
                    Log.e(
                        "LargeNativeAdViewWrapper",
                        "Ad failed to load: ${loadAdError.message} (Code: ${loadAdError.code})"
                    )
                    hideAdContainer()
                    methodChannel.invokeMethod(
                        "onAdFailed",
                        mapOf("error" to loadAdError.message, "code" to loadAdError.code)
                    )
                }
            })
            .withNativeAdOptions(NativeAdOptions.Builder().build())
            .build()
        adLoader.loadAd(AdRequest.Builder().build())
    }

    /**
     * Registers each asset view and fills or hides it according to whether the ad has that asset.
     * It then applies colours from args and calls setNativeAd last.
     */
    private fun populateAdView(ad: NativeAd, adView: NativeAdView) {
        adView.headlineView = adView.findViewById(R.id.ad_headline)
        adView.bodyView = adView.findViewById(R.id.ad_body)
        adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
        adView.iconView = adView.findViewById(R.id.ad_icon)
        adView.mediaView = adView.findViewById(R.id.ad_media)
        (adView.headlineView as? TextView)?.text = ad.headline
        (adView.bodyView as? TextView)?.text = ad.body ?: ""
        // A missing call to action hides the button rather than leaving text from an earlier
        // binding.
        ad.callToAction?.let { cta ->
            (adView.callToActionView as? Button)?.apply {
                visibility = View.VISIBLE
                text = cta
            }
        } ?: run {
            adView.callToActionView?.visibility = View.GONE
        }
        // Icon and media follow the same rule: shown with content when present, GONE when absent.
        ad.icon?.let { icon ->
            (adView.iconView as? ImageView)?.apply {
                visibility = View.VISIBLE
                setImageDrawable(icon.drawable)
            }
        } ?: run {
            adView.iconView?.visibility = View.GONE
        }
        ad.mediaContent?.let {
            adView.mediaView?.setMediaContent(it)
            adView.mediaView?.visibility = View.VISIBLE
        } ?: run {
            adView.mediaView?.visibility = View.GONE
        }
        ad.starRating.let {
            if (it != null) {
                adView.starRatingView?.visibility = View.VISIBLE
                (adView.starRatingView as? RatingBar)?.rating = it.toFloat()
            } else {
                adView.starRatingView?.visibility = View.GONE
            }
        }

        // Apply gradient colors
        args?.let { arg ->
            System.out.println("Args available, applying gradient colors...")

            // Helper to parse gradient colors
            fun parseGradientColors(key: String, defaultColors: IntArray): IntArray {
                // Only the first two entries are used. A missing list or one shorter than two
                // gives both defaults, while a single bad entry falls back alone: [0xFF112233,
                // null] gives 0xFF112233 and defaultColors[1].
                val colors = arg[key] as? List<*>
                return if (colors != null && colors.size >= 2) {
                    intArrayOf(
                        parseColorOrDefault(colors[0], defaultColors[0]),
                        parseColorOrDefault(colors[1], defaultColors[1])
                    )
                } else {
                    defaultColors
                }
            }

            // Apply container gradient to the native ad view
            val containerGradientColors = parseGradientColors(
                "containerGradientColors",
                intArrayOf(Color.BLACK, Color.BLACK)
            )
            System.out.println("Setting container gradient colors: ${containerGradientColors.contentToString()}")
            val containerGradient = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                containerGradientColors
            ).apply {
                // cornerRadius is in pixels, not dp, as are the CTA and label radii below.
                cornerRadius = 12f
            }
            adView.background = containerGradient
            System.out.println("Container gradient background set")

            // Debug and apply CTA gradient colors
            val ctaButton = adView.callToActionView as? Button
            val ctaColors = parseGradientColors(
                "ctaGradientColors",
                intArrayOf(Color.parseColor("#00D315"), Color.parseColor("#00D315"))
            )
            System.out.println("Setting CTA gradient colors: ${ctaColors.contentToString()}")
            // Runs only when the CTA view is a Button; any other type skips both the gradient and
            // the text colour.
            if (ctaButton != null) {
                val ctaGradient = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, ctaColors).apply {
                    cornerRadius = 90f
                }
                ctaButton.background = ctaGradient
                System.out.println("CTA gradient background set")

                // Debug and apply CTA text color
                val ctaTextColor = parseColorOrDefault(arg["ctaTextColor"], Color.WHITE)
                System.out.println("Setting CTA text color to: $ctaTextColor")
                ctaButton.setTextColor(ctaTextColor)
                System.out.println("CTA text color set")
            }

            // Debug and apply ad label styles
            val adLabelGradientColors = parseGradientColors(
                "adLabelGradientColors",
                intArrayOf(Color.WHITE, Color.WHITE)
            )
            // Label colours are parsed and logged even when the layout has no ad_label view; they
            // are applied only if that view exists.
            val adLabelBorderColor = parseColorOrDefault(arg["adLabelBorderColor"], Color.parseColor("#949494"))
            val adLabelTextColor = parseColorOrDefault(arg["adLabelTextColor"], Color.BLACK)
            System.out.println("Setting ad label gradient colors: ${adLabelGradientColors.contentToString()}")
            System.out.println("Setting ad label border color: $adLabelBorderColor")
            System.out.println("Setting ad label text color: $adLabelTextColor")
            adLabelGradientColors.let { gradientColors ->
                val adLabelView = adView.findViewById<TextView>(R.id.ad_label)
                adLabelView?.let {
                    val gradient = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradientColors).apply {
                        // The stroke width of 3 is in pixels, like the radius.
                        setStroke(3, adLabelBorderColor)
                        cornerRadius = 12f
                    }
                    it.background = gradient
                    it.setTextColor(adLabelTextColor)
                    System.out.println("Ad label gradient background, border, and text color set")
                }
            }

            // Debug and apply headline text color
            val headlineTextColor = parseColorOrDefault(arg["headlineTextColor"], Color.WHITE)
            System.out.println("Setting headline color to: $headlineTextColor")
            (adView.headlineView as? TextView)?.setTextColor(headlineTextColor)
            System.out.println("Headline color set")

            // Debug and apply body text color
            val bodyTextColor = parseColorOrDefault(arg["bodyTextColor"], Color.WHITE)
            System.out.println("Setting body color to: $bodyTextColor")
            (adView.bodyView as? TextView)?.setTextColor(bodyTextColor)
            System.out.println("Body color set")
        } ?: run {
            // Without args, only the container, CTA background and headline and body colours are
            // set. There are no corner radii, no CTA text colour and no label styling.
            System.out.println("No args available - using default gradient colors")
            // Apply defaults if no args are provided
            adView.background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(Color.BLACK, Color.BLACK)
            )
            val defaultCtaGradient = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(Color.parseColor("#00D315"), Color.parseColor("#00D315"))
            )
            (adView.callToActionView as? Button)?.background = defaultCtaGradient
            (adView.headlineView as? TextView)?.setTextColor(Color.WHITE)
            (adView.bodyView as? TextView)?.setTextColor(Color.WHITE)
        }

        System.out.println("Gradient color application complete")

        // Must follow the asset assignments above, because the SDK reads the registered views when
        // the ad is bound.
        adView.setNativeAd(ad)
        Log.d("LargeNativeAdViewWrapper", "Ad view populated: headline=${ad.headline}")
    }

    private fun registerNetworkCallback() {
        // ConnectivityManager calls these off the main thread, so both post to handler.
        // stopRefreshLoop and dispose drop posts that have not yet run.
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                handler.post {
                    if (isAppInForeground && !isLoading && isActive) {
                        Log.d("LargeNativeAdViewWrapper", "Network available, loading ad")
                        loadAd()
                    } else {
                        Log.d("LargeNativeAdViewWrapper", "Network available but ad load skipped: isAppInForeground=${isAppInForeground}, isAdLoading=${isLoading}, isActive=${isActive}")
                    }
                }
            }

            // Fires for each lost network that matches the request. Losing Wi-Fi while cellular
            // remains still dismisses the ad, and reloading then waits for a new onAvailable or
            // the next timer tick.
            override fun onLost(network: Network) {
                handler.post {
                    Log.d("LargeNativeAdViewWrapper", "Network lost, dismissing and hiding ad")
                    dismissAd()
                }
            }
        }
        // Matches any network with internet capability, which is wider than the Wi-Fi or cellular
        // test in isNetworkAvailable. So onAvailable can fire while loadAd still reports no
        // connection.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        connectivityManager.registerNetworkCallback(request, networkCallback)
    }
}
