/*
 * Result code with optional errors and payload, returned by qrLoto calls.
 */
package jp.co.syrimex.reservation.api

data class QrLotoResult(
    var result: Int,
    var errors: List<ApiError>?,
    var data: QrLotoData?
)
