/*
 * Holds one API response as an integer result code, an optional error list and optional map
 * signature data.
 */
package jp.co.syrimex.reservation.api

data class MapSignatureResult(
    var result: Int,
    var errors: List<ApiError>?,
    var data: MapSignatureData?
)
