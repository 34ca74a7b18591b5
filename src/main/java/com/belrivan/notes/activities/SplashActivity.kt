/*
 * Routes the launch intent to one of four paths. A "url" extra with an http or https scheme opens
 * WebActivity on top of its parent stack, and a "market" extra opens an ACTION_VIEW intent.
 * Otherwise, if the network is available, it waits for interstitial ad callbacks before opening
 * MainActivity; without a network it waits three seconds. The ctr and isInterstitialShown fields
 * are read and changed only inside the ad listener. Every path ends by finishing the splash
 * screen.
 */
package com.belrivan.notes.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.TaskStackBuilder
import android.support.v7.app.AppCompatActivity
import com.belrivan.notes.R
import com.belrivan.notes.utils.AdsManager
import com.belrivan.notes.utils.isNetworkAvailable
import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.delay
import kotlinx.coroutines.experimental.launch

class SplashActivity : AppCompatActivity() {

    /**
     * Failure counter that only onFailed reads and increments; it is never reset while this
     * activity lives.
     */
    private var ctr: Int = 0
    /**
     * Stops a repeated onLoaded callback from showing a second interstitial.
     */
    private var isInterstitialShown: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate so that it applies before any view is
        // inflated.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        AdsManager.init()
        if (intent.hasExtra("url") && isWebUrl(intent.getStringExtra("url")))
        {
            // addParentStack puts WebActivity's declared parent under it, so Back from the web
            // page returns there instead of leaving the app.
            TaskStackBuilder.create(this)
                    .addParentStack(WebActivity::class.java)
                    .addNextIntent(Intent(this, WebActivity::class.java).putExtra("url", intent.getStringExtra("url")))
                    .startActivities()
            finish()
        }
        else if (intent.hasExtra("market"))
        {
            startActivity(Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse(intent.getStringExtra("market")))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            finish()
        }
        else if (isNetworkAvailable(true))
        {
            AdsManager.setListener(object : AdsManager.OnAdShown {
                override fun onClosed() {
                    startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                    finish()
                }

                override fun onFailed() {
                    // Move on to the main screen once the ad has failed four times
                    if (ctr++ == 3) {
                        startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                        finish()
                    }
                }

                override fun onLoaded() {
                    if (!isInterstitialShown) {
                        AdsManager.showInterstitial()
                        isInterstitialShown = true
                    }
                }
            })
        }
        else
        {
            // Runs off the main thread. The isFinishing check skips the launch if the user has
            // already left during the three-second wait.
            launch(CommonPool) {
                delay(3000)
                if (isFinishing) return@launch
                startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                finish()
            }
        }
    }

    private fun isWebUrl(url: String?): Boolean {
        // A null url returns false through the elvis. A missing scheme is null, and the null-safe
        // equals then yields false for both comparisons.
        val scheme = Uri.parse(url ?: return false).scheme
        return scheme.equals("http", ignoreCase = true) || scheme.equals("https", ignoreCase = true)
    }
}
