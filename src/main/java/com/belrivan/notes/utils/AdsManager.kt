/*
 * Wraps Google Mobile Ads: it initializes the SDK, keeps two interstitial ads and builds banner
 * views. The main interstitial is created in init, and the back interstitial is created on the
 * first loadBackInterstitial. Each interstitial requests a new ad after closing or failing to
 * load, and passes those events and successful loads to its own OnAdShown listener. Both show
 * methods do nothing until their ad has loaded. Listeners are held in this singleton until they
 * are replaced or cleared.
 */
package com.belrivan.notes.utils

import android.view.View
import android.widget.RelativeLayout

import com.belrivan.notes.App
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds

object AdsManager {
    private const val TEST_INTERSTITIAL = "ca-app-pub-3940256099942544/1033173712"
    private const val TEST_BANNER = "ca-app-pub-3940256099942544/6300978111"
    private const val TEST_DEVICE_ID = "CC396A7983B5842C39F6045BBCE248B5"

    private const val ADM_APP_ID = "ca-app-pub-0000000000000000~0000000000"
    private const val LIVE_BANNER = "ca-app-pub-0000000000000000/0000000000"
    private const val LIVE_INTERSTITIAL = "ca-app-pub-0000000000000000/1111111111"

    /**
     * Both ads stay null until init or loadBackInterstitial creates them.
     */
    private var mInterstitialAd: InterstitialAd? = null
    private var mBackInterstitialAd: InterstitialAd? = null

    /**
     * Devices registered with addTestDevice receive test ads instead of live ones.
     */
    fun getAdRequest(): AdRequest =
            AdRequest.Builder()
                    .addTestDevice(TEST_DEVICE_ID)
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .build()

    /**
     * Only the main listener is cleared; backListener is left as it is.
     */
    fun removeListener(){
        listener = null
    }

    /**
     * This has to run before showInterstitial can show anything, because it creates the main ad.
     */
    fun init() {
        MobileAds.initialize(App.appContext, ADM_APP_ID)

        initInterstitial()
    }



    private fun initInterstitial() {
        mInterstitialAd = InterstitialAd(App.appContext).apply {
            adUnitId = LIVE_INTERSTITIAL
            loadAd(getAdRequest())
            adListener = object : AdListener() {
                override fun onAdClosed() {

                    // Reloading on close means the next show call has a fresh ad ready.
                    loadAd(getAdRequest())

                    listener?.onClosed()

                }
                override fun onAdFailedToLoad(errorCode: Int) {
                    super.onAdFailedToLoad(errorCode)

                    // The ad is requested again right away and then the listener is told.
                    loadAd(getAdRequest())
                    listener?.onFailed()
                }

                override fun onAdLoaded() {
                    super.onAdLoaded()
                    listener?.onLoaded()
                }
            }
        }
    }

    /**
     * While this is null, ad events are dropped.
     */
    private var listener: OnAdShown? = null
    fun setListener(onAdShown: OnAdShown) {
        listener = onAdShown
    }

    fun showInterstitial() {

        // If the ad has not loaded yet, the call is ignored.
        mInterstitialAd?.takeIf { it.isLoaded }?.apply {
            show()
        }
    }


    private fun initBackInterstitial() {
        mBackInterstitialAd = InterstitialAd(App.appContext).apply {
            adUnitId = LIVE_INTERSTITIAL
            loadAd(getAdRequest())
            adListener = object : AdListener() {
                override fun onAdClosed() {

                    loadAd(getAdRequest())

                    backListener?.onClosed()

                }
                override fun onAdFailedToLoad(errorCode: Int) {
                    super.onAdFailedToLoad(errorCode)

                    loadAd(getAdRequest())
                    backListener?.onFailed()
                }

                override fun onAdLoaded() {
                    super.onAdLoaded()
                    backListener?.onLoaded()
                }
            }
        }
    }

    private var backListener: OnAdShown? = null
    fun setBackListener(onAdShown: OnAdShown) {
        backListener = onAdShown

    }

    /**
     * The first call creates the ad and loads it; later calls reload the existing instance.
     */
    fun loadBackInterstitial() {
        if (mBackInterstitialAd == null)
            initBackInterstitial()
        else
        mBackInterstitialAd?.loadAd(getAdRequest())

    }

    fun showBackInterstitial() {

        mBackInterstitialAd?.takeIf { it.isLoaded }?.apply {
            show()
        }
    }

    /**
     * Callbacks for the interstitial events: closed, failed to load and loaded.
     */
    interface OnAdShown {
        fun onClosed()
        fun onFailed()
        fun onLoaded()
    }


    /**
     * The banner is attached to the layout before loading. The caller keeps the returned view so
     * it can pass it to destroy later.
     */
    fun requestAdMob(layout: RelativeLayout): AdView {
        val adView = AdView(App.appContext)
        adView.adSize = AdSize.SMART_BANNER
        adView.adUnitId = LIVE_BANNER
        layout.addView(adView)
        adView.loadAd(getAdRequest())
        return adView
    }

    /**
     * A null value or a view that is not an AdView is ignored.
     */
    fun destroy(adView: View?) {
        if (adView != null && adView is AdView)
            adView.destroy()
    }

}
