/*
 * Covers three areas: the update prompt driven by remote config values, the in-app web page, and
 * the ad views and interstitial retries of the list and editor. Each remoteConfig call replaces
 * every config default. The configured package name differs from the app's own, so the store link
 * can be traced to the config. Prompt checks read the latest dialog, which ShadowDialog.reset
 * clears.
 */
package com.belrivan.notes

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.view.View
import android.webkit.WebView
import com.belrivan.notes.activities.BaseActivity
import com.belrivan.notes.activities.MainActivity
import com.belrivan.notes.activities.NewNotesActivity
import com.belrivan.notes.activities.WebActivity
import com.belrivan.notes.utils.AdsManager
import com.belrivan.notes.utils.Prefs
import com.google.android.gms.ads.AdView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class UpdateWebAdsTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Zero seconds runs only work already due, which press uses after each click.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun remoteConfig(version: Int, required: Boolean) = FirebaseRemoteConfig.getInstance().setDefaults(hashMapOf(
            "notes_update_required" to required,
            "notes_current_version" to version,
            "notes_package_name" to "com.belrivan.other"))

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Null when no dialog has been shown since the last reset.
     */
    private fun prompt() = ShadowDialog.getLatestDialog() as AlertDialog?
    private fun press(button: Int) = prompt()!!.getButton(button).performClick().also { idle(0) }

    /**
     * Remote version 2 brings up the prompt. The positive button opens the store page of the
     * configured package and finishes the list.
     */
    @Test
    fun aNewerRemoteVersionPromptsAndUpdateOpensItsStorePage() {
        remoteConfig(2, false)
        val main = main()
        press(BUTTON_POSITIVE)
        assertEquals("market://details?id=com.belrivan.other", shadowOf(main).nextStartedActivity.dataString)
        assertTrue(main.isFinishing)
    }

    /**
     * When the installed versionCode equals the remote version, no prompt appears. When it is
     * lower, declining a required update toasts and finishes without storing a date. Declining an
     * optional one keeps the list and stores today's day of month in oldDate, and a new list that
     * same day shows no prompt.
     */
    @Test
    fun decliningARequiredUpdateClosesTheAppElseThePromptRestsForTheDay() {
        val installed = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        installed.versionCode = 2
        remoteConfig(2, true)
        assertFalse(main().isFinishing)
        assertNull(prompt())
        installed.versionCode = 1
        remoteConfig(2, true)
        val forced = main()
        press(BUTTON_NEGATIVE)
        assertEquals("Please update this app.", ShadowToast.getTextOfLatestToast())
        assertTrue(forced.isFinishing)
        assertEquals(0, Prefs(app).oldDate)
        remoteConfig(2, false)
        val unforced = main()
        press(BUTTON_NEGATIVE)
        assertFalse(unforced.isFinishing)
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), Prefs(app).oldDate)
        ShadowDialog.reset()
        main()
        assertNull(prompt())
    }

    /**
     * The url loads with JavaScript on and the progress bar visible. The client loads followed
     * links in the same view and hides the bar when a page finishes. Back only finishes the
     * activity after the one-second ad callback.
     */
    @Test
    fun theWebPageLoadsWithProgressKeepsLinksInsideAndBackClosesAfterTheAd() {
        val web = Robolectric.buildActivity(WebActivity::class.java, Intent().putExtra("url", "https://example.com/a")).setup().get()
        val webView = web.findViewById<WebView>(R.id.webView)
        val progressBar = web.findViewById<View>(R.id.progressBar)
        assertEquals("https://example.com/a", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals(View.VISIBLE, progressBar.visibility)
        val client = shadowOf(webView).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/b"))
        assertEquals("https://example.com/b", shadowOf(webView).lastLoadedUrl)
        client.onPageFinished(webView, "https://example.com/b")
        assertEquals(View.GONE, progressBar.visibility)
        web.onBackPressed()
        assertFalse(web.isFinishing)
        idle(1)
        assertTrue(web.isFinishing)
    }

    /**
     * Both activities keep the layout's AdView in adView. After init, the test expects each failed
     * interstitial load to retry. Each retry fails a second later, so three seconds give three
     * failures.
     */
    @Test
    fun theListAndEditorLoadTheirBannerAndInterstitialsRetryAfterEachFailure() {
        listOf<BaseActivity>(main(), Robolectric.buildActivity(NewNotesActivity::class.java).setup().get()).forEach {
            assertSame(it.findViewById<AdView>(R.id.adView), it.adView)
        }
        var failures = 0
        AdsManager.init()
        AdsManager.setListener(object : AdsManager.OnAdShown {
            override fun onClosed() {}
            override fun onFailed() { failures++ }
            override fun onLoaded() {}
        })
        idle(3)
        assertEquals(3, failures)
    }
}
