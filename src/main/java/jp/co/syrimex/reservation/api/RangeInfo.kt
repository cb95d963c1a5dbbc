/*
 * Pairs a default string with an optional, nullable list of choices.
 */
package jp.co.syrimex.reservation.api

data class RangeInfo(
    var default: String,
    var choices: List<RangeInfoChoice>?
)
