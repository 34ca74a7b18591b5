/*
 * Base for the app's activities, building the toolbar and banner ad lazily from fixed view ids and
 * passing interstitial requests to AdsManager. Each lazy property calls findViewById on first
 * access, so a subclass must call setContentView with a layout holding R.id.toolbar or R.id.adView
 * before touching it. Both toolbar properties configure the same R.id.toolbar view; the back
 * variant also adds an arrow icon wired to onBackPressed.
 */
package com.belrivan.notes.activities

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.app.AppCompatDelegate
import android.support.v7.content.res.AppCompatResources
import android.support.v7.widget.Toolbar
import com.belrivan.notes.R
import com.belrivan.notes.utils.AdsManager
import com.google.android.gms.ads.AdView

abstract class BaseActivity : AppCompatActivity() {

    /**
     * Subclasses must assign this in their own onCreate; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mContext: Context

    companion object {
        /**
         * Runs once when the class is first loaded, before any subclass instance inflates a
         * layout, so vector drawables referenced from resources can load on older platforms.
         */
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Gets toolbar main.
     *
     * @return the toolbar main
     */
    val toolbarMain: Toolbar by lazy {
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        toolbar.setTitleTextColor(Color.WHITE)
        toolbar
    }

    /**
     * Gets toolbar with a back navigation icon.
     *
     * @return the toolbar
     */
    val toolbar: Toolbar by lazy {
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.navigationIcon = AppCompatResources.getDrawable(this, R.drawable.ic_arrow_back_black_24dp)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        toolbar.setTitleTextColor(Color.WHITE)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        toolbar
    }

    /**
     * Gets ad view, loading an ad on first access.
     *
     * @return the ad view
     */
    val adView: AdView by lazy {
        val adView: AdView = findViewById(R.id.adView)
        // Lazy caches the view, so an ad is requested only on the first access and later reads
        // reuse the same AdView.
        adView.loadAd(AdsManager.getAdRequest())
        adView
    }


    /**
     * Display the interstitial ad.
     */
    fun showInterstitial() {
        AdsManager.showInterstitial()
    }
}
