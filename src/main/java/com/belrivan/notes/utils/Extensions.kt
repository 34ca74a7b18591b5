/*
 * Small shared helpers and keys: extension functions that show or hide views, check runtime
 * permissions and connectivity, inflate layouts, show short toasts, read trimmed text or numbers
 * from TextViews, format today's date, hide the soft keyboard and open a store listing. They hold
 * no state; each reads from or acts on the receiver Context, Activity or view it is called on.
 */
package com.belrivan.notes.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.support.annotation.LayoutRes
import android.support.annotation.RequiresApi
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import com.belrivan.notes.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

const val ACTIVITY_CLAIM = 1
const val ACTIVITY_PASSBOOK = 2
const val EXTRA_DATA = "extra_data"
const val EXTRA_RC = "extra_rc"
const val RC_PERM = 111

fun View.visible() { visibility = View.VISIBLE }
fun View.gone() { visibility = View.GONE }
@RequiresApi(Build.VERSION_CODES.M)
fun Context.hasPermission(perms: Array<String>): Boolean {
    // An empty array gives true, because all() holds for no elements.
    return perms.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
}
fun ViewGroup.inflate(@LayoutRes layoutResId: Int): View { return LayoutInflater.from(context).inflate(layoutResId, this, false) }
/**
 * An Int is taken as a string resource id and a String as literal text; any other type, or null,
 * shows nothing.
 */
fun Context.toast(message: Any?) {
    if (message is Int) Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    else if (message is String) Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

fun Context.isNetworkAvailable(isToNotifyUser: Boolean = true): Boolean {
    // A null activeNetworkInfo counts as offline, and a failed check shows the no-network toast
    // unless isToNotifyUser is false.
    val activeNetwork = (this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
    val isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting
    if (isToNotifyUser && !isConnected) this.toast(R.string.message_string_no_network_message)
    return isConnected
}

fun log(tag: String?, message: String?) {
}
/**
 * The trim removes every character up to and including the space character, so control characters
 * are stripped along with spaces.
 */
fun TextView.string(): String { return text.toString().trim { it <= ' ' } }
fun TextView.int(): Int {
    // Blank text gives 0; other text must parse as an integer, or toInt throws
    // NumberFormatException.
    return if (string().isNotBlank()) string().toInt()
    else 0
}
@SuppressLint("SimpleDateFormat")
fun currentFormattedDate(): String { return SimpleDateFormat("dd-MMM-yyyy", Locale.US).format(Date()) }
fun Activity.hideKeyboard() {
    // If nothing has focus, a new View is used so that the call still has a view to take a window
    // token from.
    val view = this.currentFocus ?: View(this)
    val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
}
fun Activity.openPlayStore(package_name: String) {
    // A blank name such as "  " trims to empty, so the app's own packageName is used in its place.
    startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" +
            if (package_name.trim().isNotEmpty()) package_name else this.packageName))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
