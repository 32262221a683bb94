// Stand-in for the Google Mobile Ads SDK's loading classes (an ad service, not served here). It
// makes up no ad: each load takes the next NativeAd or LoadAdError from AdLoader.served, which the
// example or a test fills, and delivers it on the main looper after loadAd returns, as the SDK
// does. An empty queue answers code 3, "No fill".
package com.google.android.gms.ads

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

class AdLoader private constructor(private val builder: Builder) {
    fun loadAd(request: AdRequest) {
        val next = served.removeFirstOrNull() ?: LoadAdError(3, "No fill")
        Handler(Looper.getMainLooper()).post {
            if (next is NativeAd) builder.adLoadedListener?.onNativeAdLoaded(next)
            else builder.adListener?.onAdFailedToLoad(next as LoadAdError)
        }
    }

    class Builder(context: Context, adUnitId: String) {
        internal var adLoadedListener: NativeAd.OnNativeAdLoadedListener? = null
        internal var adListener: AdListener? = null

        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener) = apply { adLoadedListener = listener }
        fun withAdListener(listener: AdListener) = apply { adListener = listener }
        /**
         * The options are ignored here, unlike in the SDK, where they shape how native ads are
         * requested.
         */
        fun withNativeAdOptions(options: NativeAdOptions) = this
        fun build() = AdLoader(this)
    }

    companion object {
        /** What the next loads get, in order: each entry a NativeAd or a LoadAdError. */
        val served = ArrayDeque<Any>()
    }
}

abstract class AdListener {
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

class LoadAdError(val code: Int, val message: String)

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class MediaContent(val mainImage: Drawable?)
