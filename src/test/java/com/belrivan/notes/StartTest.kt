/*
 * Launches the splash screen with the package's launcher intent, optionally carrying push extras,
 * and checks where it routes. Online, it opens the list after the interstitial loads have run
 * their course. Offline, it toasts and opens the list from a wait on a background thread. A pushed
 * link routes at once.
 */
package com.belrivan.notes

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import com.belrivan.notes.activities.MainActivity
import com.belrivan.notes.activities.SplashActivity
import com.belrivan.notes.activities.WebActivity
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * The extras travel as string extras on the launcher intent, which the manifest must declare
     * or the !! fails.
     */
    private fun launch(vararg extras: Pair<String, String>): SplashActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        extras.forEach { intent.putExtra(it.first, it.second) }
        return Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
    }

    /**
     * Each interstitial load fails a second after it starts. So nothing has started at three
     * seconds, and at four, after the fourth failure, the list opens and the splash finishes.
     */
    @Test
    fun onlineTheSplashOpensTheListAfterTheFourthFailedAdLoad() {
        assertTrue(app is App)
        assertEquals("com.belrivan.notes", FirebaseRemoteConfig.getInstance().getString("notes_package_name"))
        val splash = launch()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(null, shadowOf(splash).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun offlineTheSplashSaysSoAndOpensTheListAfterThreeSeconds() {
        // A null active network makes the splash treat the device as offline.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        // The offline wait runs on a real clock in the background.
        val start = System.nanoTime()
        val splash = launch()
        assertEquals("No network connection.", ShadowToast.getTextOfLatestToast())
        // finish() follows startActivity() on that thread, so waiting for it sees both.
        assertTrue((1..100).any { Thread.sleep(100); splash.isFinishing })
        // At least 3 000 000 000 ns, three seconds, must pass before the list opens.
        assertTrue(System.nanoTime() - start >= 3_000_000_000)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    /**
     * An https url opens the page and the list, then the splash finishes. A market link is viewed
     * directly. An ftp url is not routed, so the splash stays and opens the list after the usual
     * four-second ad wait.
     */
    @Test
    fun aPushedWebUrlOpensThePageOverTheListAMarketLinkIsViewedAndOtherSchemesFallThrough() {
        val web = launch("url" to "https://example.com/a")
        // Robolectric hands back the started activities newest first: the page, then the list under it.
        val page = shadowOf(web).nextStartedActivity
        assertEquals(WebActivity::class.java.name, page.component!!.className)
        assertEquals("https://example.com/a", page.getStringExtra("url"))
        assertEquals(MainActivity::class.java.name, shadowOf(web).nextStartedActivity.component!!.className)
        assertTrue(web.isFinishing)
        val market = launch("market" to "market://details?id=com.belrivan.notes")
        assertEquals(Intent.ACTION_VIEW, shadowOf(market).nextStartedActivity.action)
        val other = launch("url" to "ftp://example.com/a")
        assertFalse(other.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(MainActivity::class.java.name, shadowOf(other).nextStartedActivity.component!!.className)
    }
}
