/*
 * Receives Firebase Cloud Messaging messages, keeps the title, body and optional link of the
 * latest one in a Push, and posts a system notification whose tap action depends on which link key
 * arrived. onMessageReceived fills push and then calls sendNotification. sendNotification picks
 * one of three PendingIntent builders by push.which. The builders read the shared push field, so
 * they only see correct data after onMessageReceived has filled it for the current message.
 */
package com.belrivan.notes.fcm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.app.TaskStackBuilder
import android.support.v4.content.ContextCompat

import com.belrivan.notes.R
import com.belrivan.notes.activities.MainActivity
import com.belrivan.notes.activities.WebActivity
import com.belrivan.notes.utils.Push
import com.belrivan.notes.utils.log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Made anew for each message, so a message without url or market opens MainActivity.
     */
    private var push = Push()

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Resetting here matters because the intent builders read this field later, after the
        // current message has been parsed.
        push = Push()

        // Check if message contains a data payload.
        log(TAG, "From: ${remoteMessage.from}")
        remoteMessage.also { remote ->

            // Title and body come from the notification part, with or without a data payload.
            push.title = remote.notification?.title ?: ""
            push.message = remote.notification?.body.toString()
            // The keys below are only looked for when the message has a data payload.
            if (remote.data.isNotEmpty()) {

                // The url key selects the WebActivity route, which is 1.
                if (remote.data.containsKey(URL)) {
                    push.url = remote.data[URL] ?: ""
                    push.which = 1
                }
                // The market check runs second, so it wins when both keys are present. For
                // example, data {url: a, market: b} leaves url = b and which = 2.
                if (remote.data.containsKey(MARKET)) {
                    push.url = remote.data[MARKET] ?: ""
                    push.which = 2

                }
            }
        }

        // A notification is posted only when a notification part with a non-empty body exists. For
        // a data-only message, push is filled but nothing is shown.
        remoteMessage.notification?.also { notification ->
            notification.body?.also { body ->
                if (body.isNotEmpty()) {
                    log(TAG, "Message Notification Body: ${remoteMessage.notification?.body}")
                    sendNotification()
                }
            }
        }
    }

    /**
     * This is the fallback tap action, used when which is neither 1 nor 2.
     */
    private fun getMainIntent(): PendingIntent {
        val intent = Intent(this, MainActivity::class.java)
        // FLAG_ONE_SHOT lets this PendingIntent fire only once.
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT)
    }

    private fun getStackedIntent(): PendingIntent {
        // The back stack is built from WebActivity's declared parent, so pressing Back from the
        // opened page returns into the app. The link travels to WebActivity as the "url" extra.
        return TaskStackBuilder.create(this)
            .addParentStack(WebActivity::class.java)
            .addNextIntent(Intent(this, WebActivity::class.java).putExtra("url", push.url))
            .getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)!!
    }

    private fun getMarketIntent(): PendingIntent {
        // ACTION_VIEW on the market value lets the system choose which app handles the link.
        // NEW_TASK is needed because the activity is started from outside an activity context.
        val intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse(push.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT)
    }


    private fun sendNotification() {

        val mBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentText(push.message)
                .setContentTitle(push.title)
                .setAutoCancel(true)
                .setContentIntent(
                        when (push.which) {
                            1 -> getStackedIntent()
                            2 -> getMarketIntent()
                            else -> getMainIntent()
                        }
                )
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))

        // The accent color is only applied on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mBuilder.color = ContextCompat.getColor(this, R.color.colorPrimary)


        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            // From Android O on, a notification needs an existing channel. The channel is created
            // with the same id that the builder uses.
            notificationManager.createNotificationChannel(NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT))
        val notification = mBuilder.build()
        // DEFAULT_ALL turns on the default sound, vibration and lights.
        notification.defaults = Notification.DEFAULT_ALL
        // The fixed id 0 makes each new notification replace the one before it.
        notificationManager.notify(0 , notification)

    }

    companion object {
        private const val TAG = "MyFirebaseMessagingService"
        const val URL = "url"
        const val MARKET = "market"
        const val CHANNEL_ID = "notes"
    }
}
