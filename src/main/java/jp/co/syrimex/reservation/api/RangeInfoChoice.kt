/*
 * Holds one selectable choice as a mutable pair of a label string and a value string.
 */
package jp.co.syrimex.reservation.api

data class RangeInfoChoice (
        var label: String,
        var value: String
)
