/*
 * Feeds messages built from bundles into the messaging service and inspects what it posted through
 * the shadowed NotificationManager: title, body, channel, and the intents that tapping the
 * notification would start. posted() reads the notification with id 0. Each new message replaces
 * the one under that id, so tapOpens reflects the latest message.
 */
package com.belrivan.notes

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.belrivan.notes.activities.MainActivity
import com.belrivan.notes.activities.WebActivity
import com.belrivan.notes.fcm.MyFirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {

    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
    private val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val notifications = shadowOf(manager)

    // As the messaging library builds a message from the bundle it receives.
    private fun receive(body: String, vararg data: Pair<String, String>, title: String? = "Hello") {
        // Title and body go in under their notification keys, and each data pair becomes message
        // data. A null title leaves the title key out.
        val bundle = Bundle().apply {
            putString("gcm.n.e", "1")
            title?.let { putString("gcm.n.title", it) }
            putString("gcm.n.body", body)
            data.forEach { putString(it.first, it.second) }
        }
        service.onMessageReceived(RemoteMessage(bundle))
    }

    private fun posted(): Notification = notifications.getNotification(0)
    /**
     * The tap's PendingIntent starts these intents in order, so for a back stack the parent comes
     * first.
     */
    private fun tapOpens(): List<Intent> = shadowOf(posted().contentIntent).savedIntents.toList()

    /**
     * A url message stacks the web page over the list and passes the url as an extra; its channel
     * exists. A second url message points the tap at the new page.
     */
    @Test
    fun aMessageWithAUrlPostsItsTitleAndBodyAndOpensThePageOverTheList() {
        receive("Read this", "url" to "https://example.com/a")
        assertEquals("Hello", posted().extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Read this", posted().extras.getString(Notification.EXTRA_TEXT))
        val (parent, page) = tapOpens()
        assertEquals(MainActivity::class.java.name, parent.component!!.className)
        assertEquals(WebActivity::class.java.name, page.component!!.className)
        assertEquals("https://example.com/a", page.getStringExtra("url"))
        assertNotNull(manager.getNotificationChannel(posted().channelId))
        receive("Read that too", "url" to "https://example.com/b")
        assertEquals("https://example.com/b", tapOpens()[1].getStringExtra("url"))
    }

    /**
     * A market link becomes a single ACTION_VIEW on that link. A message with no data opens only
     * the list, and with no title it shows an empty one. After cancelAll, an empty body posts
     * nothing.
     */
    @Test
    fun theTapFollowsEachMessageAndAnEmptyBodyPostsNothing() {
        receive("Rate us", "market" to "market://details?id=com.belrivan.notes")
        assertEquals(Intent.ACTION_VIEW, tapOpens().single().action)
        assertEquals("market://details?id=com.belrivan.notes", tapOpens().single().dataString)
        receive("Page", "url" to "https://example.com/a")
        receive("No data", title = null)
        assertEquals("No data", posted().extras.getString(Notification.EXTRA_TEXT))
        assertEquals("", posted().extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(MainActivity::class.java.name, tapOpens().single().component!!.className)
        manager.cancelAll()
        receive("")
        assertEquals(0, notifications.size())
    }
}
