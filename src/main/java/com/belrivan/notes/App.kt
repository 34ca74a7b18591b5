/*
 * Sets up app-wide services once at process start: it registers Remote Config defaults and starts
 * an asynchronous fetch, gets the Analytics instance, and stores the Application in a static field
 * for code that has no Context passed in.
 */
package com.belrivan.notes

import android.annotation.SuppressLint
import android.app.Application
import com.belrivan.notes.utils.log
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

class App : Application() {

    private lateinit var mFirebaseAnalytics: FirebaseAnalytics

    override fun onCreate() {
        super.onCreate()
        initRemoteConfig()
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        appContext = this
    }

    private fun initRemoteConfig() {
        val mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        mFirebaseRemoteConfig.setDefaults(hashMapOf(
                "notes_update_required" to false,
                "notes_current_version" to 1,
                "notes_package_name" to "com.belrivan.notes"
        ))

        // Passed to fetch as seconds, so values cached less than a minute ago are reused instead
        // of fetched again.
        val cacheExpiration: Long = 60

        mFirebaseRemoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener({ task ->
                    if (task.isSuccessful) {
                        log("ContentValues", "remote config is fetched.")
                        // Fetched values take effect only once activated; until then readers get
                        // the defaults above or earlier activated values.
                        mFirebaseRemoteConfig.activateFetched()
                    }
                })
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        var appContext: App? = null
    }
}
