/*
 * Wraps a nullable list of RsvData entries, so callers must null-check it.
 */
package jp.co.syrimex.reservation.api

data class ReservationInfo(
    var rsv: List<RsvData>?
)
