// Stand-in for the Google Mobile Ads API (play-services-ads): an ad service is not rebuilt. Only the
// members AdsManager and BaseActivity call. There is no ad server, so every load ends in
// onAdFailedToLoad, posted later on the main thread; nothing is ever loaded, so show is never reached.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View

object MobileAds {
    fun initialize(context: Context?, applicationCode: String) {
    }
}

class AdRequest private constructor() {
    class Builder {
        fun addTestDevice(deviceId: String): Builder = this
        fun build(): AdRequest = AdRequest()
    }
}

class AdSize private constructor() {
    companion object {
        val SMART_BANNER = AdSize()
    }
}

abstract class AdListener {
    open fun onAdClosed() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdLoaded() {}
}

class InterstitialAd(context: Context?) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    val isLoaded: Boolean = false

    fun loadAd(request: AdRequest) {
        // 3 is the SDK's "no fill" error code.
        Handler(Looper.getMainLooper()).postDelayed({ adListener?.onAdFailedToLoad(3) }, 1000)
    }

    fun show() {
    }
}

class AdView @JvmOverloads constructor(context: Context?, attrs: AttributeSet? = null) : View(context, attrs) {
    var adSize: AdSize? = null
    var adUnitId: String? = null

    fun loadAd(request: AdRequest) {
    }

    fun destroy() {
    }
}
