/*
 * Holds a location-based facility search response: a result code, optional error list and the
 * data.
 */
package jp.co.syrimex.reservation.api

data class FacilityListByLocationResult(
    var result: Int,
    var errors: MutableList<ApiError>?,
    var data: FacilityListByLocationData)
