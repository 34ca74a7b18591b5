/*
 * Serializable holder of four integer amounts, each defaulting to 0.
 */
package com.belrivan.notes.utils

import java.io.Serializable

data class SeventhPay(var basic: Int = 0, var hra: Int = 0, var ta: Int = 0, var total: Int = 0) : Serializable
