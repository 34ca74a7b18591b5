// Stand-in for Firebase Remote Config (firebase-config is not served at a version with setDefaults(Map)
// and activateFetched()). There is no config server here: fetch completes unsuccessfully, nothing is
// ever fetched, and the getters read the defaults that were set.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseRemoteConfig private constructor() {

    private val defaults = HashMap<String, String>()

    fun setDefaults(defaults: Map<String, Any>) {
        this.defaults.clear()
        defaults.forEach { (key, value) -> this.defaults[key] = value.toString() }
    }

    fun fetch(cacheExpirationSeconds: Long): Task<Void> = Tasks.forException(Exception("no config server"))

    fun activateFetched(): Boolean = false

    fun getLong(key: String): Long = defaults[key]?.toLongOrNull() ?: 0L

    fun getString(key: String): String = defaults[key] ?: ""

    fun getBoolean(key: String): Boolean = defaults[key]?.toBoolean() ?: false

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
