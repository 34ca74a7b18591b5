/*
 * Reads a version number, an update-required flag and a package name from Firebase Remote Config,
 * and prompts for an update when that version exceeds the installed app's versionCode. The prompt
 * appears at most once per day of the month, tracked through Prefs.oldDate. Accepting closes the
 * activity and calls openPlayStore. Declining a required update also closes it.
 */
package com.belrivan.notes.utils

import android.app.Activity
import android.support.v7.app.AlertDialog
import android.widget.Toast
import com.belrivan.notes.R
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.util.Calendar

class UpdateChecker(private val mActivity: Activity) {

    /**
     * No fetch happens here, so the shared instance's current values are used; an unset version
     * yields 0 and never prompts.
     */
    fun check() {
        val mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        // Example: remote 12 against installed versionCode 11 shows the dialog; remote 11 does
        // not.
        val currentVersion = mFirebaseRemoteConfig.getLong(KEY_CURRENT_VERSION).toInt()
        val packageName = mFirebaseRemoteConfig.getString(KEY_PACKAGE_NAME)
        // Only a remote version above the installed app's version triggers the prompt.
        if (currentVersion > mActivity.packageManager.getPackageInfo(mActivity.packageName, 0).versionCode) {
            val forceUpdate = mFirebaseRemoteConfig.getBoolean(KEY_UPDATE_REQUIRED)
            onUpdateNeeded(packageName, forceUpdate)
        }

    }

    private fun onUpdateNeeded(packageName: String, forceUpdate: Boolean) {
        // Skip the prompt if it was already answered on this day of the month
        if (Prefs(mActivity).oldDate != Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
            AlertDialog.Builder(mActivity)
                    .setIcon(R.drawable.ic_launcher)
                    .setTitle(mActivity.getString(R.string.new_version_available))
                    .setMessage(mActivity.getString(R.string.update_msg))
                    .setPositiveButton("Update") { dialogInterface, _ ->
                        Prefs(mActivity).oldDate = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
                        dialogInterface.dismiss()
                        mActivity.finish()
                        mActivity.openPlayStore(packageName)
                    }
                    .setNegativeButton("No, thanks") { dialogInterface, _ ->
                        if (forceUpdate) {
                            Toast.makeText(mActivity, "Please update this app.", Toast.LENGTH_SHORT).show()
                            // The date is not recorded here, so a required update keeps prompting
                            // on every check.
                            mActivity.finish()
                        } else {
                            // An optional update that was declined stays quiet until the day of
                            // month changes.
                            Prefs(mActivity).oldDate = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
                        }
                        dialogInterface.dismiss()
                    }
                    .create()
                    .show()
    }

    /**
     * These are the Remote Config parameter names that check reads.
     */
    companion object {
        const val KEY_UPDATE_REQUIRED = "notes_update_required"
        const val KEY_CURRENT_VERSION = "notes_current_version"
        const val KEY_PACKAGE_NAME = "notes_package_name"
    }
}
