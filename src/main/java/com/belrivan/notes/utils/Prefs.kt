/*
 * Typed getters and setters over the context's default SharedPreferences, each tied to one key.
 */
package com.belrivan.notes.utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

class Prefs (mContext: Context?) {

    companion object {
        private const val PREFS_OLD_DATE = "OLD_DATE"
        private const val PREFS_PASSWORD = "PASSWORD"
        private const val PREFS_QUESTION = "QUESTION"
        private const val PREFS_ANSWER = "ANSWER"
    }

    private val sharedPreferences: SharedPreferences
            = PreferenceManager.getDefaultSharedPreferences(mContext)

    /**
     * Getters return 0 or "" when a key was never stored.
     */
    var oldDate: Int
        get() = sharedPreferences.getInt(PREFS_OLD_DATE, 0)
        set(oldDate) = sharedPreferences.edit().putInt(PREFS_OLD_DATE, oldDate).apply()

    var password: String
        get() = sharedPreferences.getString(PREFS_PASSWORD, "")
        set(password) = sharedPreferences.edit().putString(PREFS_PASSWORD, password).apply()

    var questionIndex: Int
        get() = sharedPreferences.getInt(PREFS_QUESTION, 0)
        set(questionIndex) = sharedPreferences.edit().putInt(PREFS_QUESTION, questionIndex).apply()

    var answer: String
        get() = sharedPreferences.getString(PREFS_ANSWER, "")
        set(answer) = sharedPreferences.edit().putString(PREFS_ANSWER, answer).apply()
}
