/*
 * Wraps a checkout declaration response: status code, optional errors, optional payload.
 */
package jp.co.syrimex.reservation.api

data class CheckoutDeclareResult(
    var result: Int,
    var errors: List<ApiError>?,
    var data: CheckoutDeclareData?
)
