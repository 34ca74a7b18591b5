/*
 * Plain holder for a title, message, url and which code.
 */
package com.belrivan.notes.utils

data class Push(var title: String = "", var message: String = "", var url: String = "", var which: Int = 0)
