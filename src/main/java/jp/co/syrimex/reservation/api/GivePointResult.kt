/*
 * Give-point response body: a result code and an optional list of errors.
 */
package jp.co.syrimex.reservation.api

data class GivePointResult(
        var result: Int,
        val errors: List<ApiError>?
)
