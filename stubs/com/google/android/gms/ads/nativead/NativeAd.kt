// Stand-in for the Google Mobile Ads SDK's native ad classes (an ad service, not served here):
// an ad holds the assets it was served with, and the views show what they are given.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.google.android.gms.ads.MediaContent

class NativeAd(
    val headline: String? = null,
    val body: String? = null,
    val callToAction: String? = null,
    val icon: Image? = null,
    val mediaContent: MediaContent? = null,
    val starRating: Double? = null
) {
    var isDestroyed = false
        private set

    fun destroy() {
        isDestroyed = true
    }

    class Image(val drawable: Drawable)

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(ad: NativeAd)
    }
}

class NativeAdOptions private constructor() {
    class Builder {
        fun build() = NativeAdOptions()
    }
}

class NativeAdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var headlineView: View? = null
    var bodyView: View? = null
    var callToActionView: View? = null
    var iconView: View? = null
    var mediaView: MediaView? = null
    var starRatingView: View? = null

    /** The SDK starts tracking impressions and clicks on the asset views here; the stand-in tracks none. */
    fun setNativeAd(ad: NativeAd) {}
}

class MediaView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /**
     * Only the main image is shown, in an added ImageView. The SDK's MediaView also plays video
     * content.
     */
    fun setMediaContent(mediaContent: MediaContent) {
        removeAllViews()
        addView(ImageView(context).apply { setImageDrawable(mediaContent.mainImage) })
    }
}
