/*
 * Serializable note record; every field has a default, so Note() builds one.
 */
package com.belrivan.notes.utils

import java.io.Serializable

data class Note(var id: Int = 0, var title: String = "", var date: String = "", var remarks: String = "", var isSelected: Boolean = false, var isProtected: String = "0") : Serializable
