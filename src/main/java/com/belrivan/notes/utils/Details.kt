/*
 * Data holder for one month's row: principal, interest, gst, emi and balance.
 */
package com.belrivan.notes.utils

data class Details(
        var month: Int,
        var principal: Double,
        var interest: Double,
        var gst: Double,
        var emi: Double,
        var balance: Double
)
