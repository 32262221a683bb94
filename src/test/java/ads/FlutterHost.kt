/*
 * The constructor's order matters. It swaps the process lifecycle, empties the ad queue and sets
 * the network before the plugin attaches, so ads must be queued after a host is built. View ids
 * count up from 0 across all view types. Each new view replaces the previous one as the activity's
 * content. Every message a view sends is appended to calls.
 */
package ads

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.ads.AdLoader
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import java.time.Duration

/**
 * Plays the part of Flutter and of Android for the example and the tests: attaches the plugin,
 * creates views through its factories into an Activity, records each channel call, and drives the
 * process lifecycle, the network and the main looper's clock. Events run on the main looper only
 * when idle() is called.
 */
class FlutterHost {
    /**
     * setup takes the activity through create, start and resume, so it can hold content.
     */
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /** Each channel call as "<channel> <method> <arguments>", in order. */
    val calls = mutableListOf<String>()
    /**
     * A second registration for the same type replaces the first one, and the registry lambda then
     * returns false.
     */
    private val factories = mutableMapOf<String, PlatformViewFactory>()
    /**
     * The counter is shared by all types, so the first view of a host is 0 whatever its type, and
     * the next is 1.
     */
    private var nextViewId = 0
    private val lifecycle = LifecycleRegistry(ProcessLifecycleOwner.get())
    private val connectivity =
        activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    init {
        // The process lifecycle is one per JVM: each host gives it a fresh registry, so that views
        // of an earlier host hear nothing. Each host starts in the background, on cellular.
        ProcessLifecycleOwner::class.java.getDeclaredField("registry")
            .apply { isAccessible = true }.set(ProcessLifecycleOwner.get(), lifecycle)
        lifecycle.currentState = Lifecycle.State.CREATED
        // Anything queued before this host was built is dropped here.
        AdLoader.served.clear()
        network("cellular")
        NativeAdsPlugin().onAttachedToEngine(
            FlutterPlugin.FlutterPluginBinding(
                activity.applicationContext,
                { channel, method, arguments ->
                    calls += "$channel $method $arguments"
                    // The calls are also printed, so the example shows each one as it happens.
                    println("$channel $method $arguments")
                },
                { viewType, factory -> factories.put(viewType, factory) == null }
            )
        )
    }

    /**
     * getValue throws NoSuchElementException for a view type that was never registered.
     */
    fun create(viewType: String, params: Map<String, Any?>?): PlatformView =
        factories.getValue(viewType).create(activity, nextViewId++, params)
            .also { activity.setContentView(it.getView()) }

    /**
     * Moving from CREATED to STARTED dispatches ON_START to observers, and background dispatches
     * ON_STOP. Setting the current state again dispatches nothing.
     */
    fun foreground() {
        lifecycle.currentState = Lifecycle.State.STARTED
    }

    fun background() {
        lifecycle.currentState = Lifecycle.State.CREATED
    }

    /** Makes "wifi", "cellular", "ethernet" or "none" (anything else) the active network. */
    fun network(kind: String) {
        // The legacy NetworkInfo type and the capability transport are set together, so code that
        // reads either API sees the same kind.
        val (type, transport) = when (kind) {
            "wifi" -> ConnectivityManager.TYPE_WIFI to NetworkCapabilities.TRANSPORT_WIFI
            "cellular" -> ConnectivityManager.TYPE_MOBILE to NetworkCapabilities.TRANSPORT_CELLULAR
            "ethernet" -> ConnectivityManager.TYPE_ETHERNET to NetworkCapabilities.TRANSPORT_ETHERNET
            else -> return shadowOf(connectivity).setActiveNetworkInfo(null)
        }
        shadowOf(connectivity).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true)
        )
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(transport)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    fun networkLost() {
        // The network is read before it is cleared, and a network with id 0 is used when none was
        // active. This keeps onLost from getting null.
        val lost = connectivity.activeNetwork ?: ShadowNetwork.newInstance(0)
        network("none")
        // The callbacks run at once on the calling thread, after the state already shows no
        // network.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(lost) }
    }

    fun networkAvailable(kind: String) {
        network(kind)
        // The kind must name a real network so that activeNetwork can be non-null here.
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
    }

    /**
     * idleFor moves the looper clock ahead and runs every task due by then. The default of 0 runs
     * only what is already due.
     */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}

/** The frame that holds the ad: native_ad_frame in the small and medium views, native_ad_view in the large. */
fun PlatformView.adFrame(): ViewGroup =
    getView().findViewById(R.id.native_ad_frame) ?: getView().findViewById(R.id.native_ad_view)
