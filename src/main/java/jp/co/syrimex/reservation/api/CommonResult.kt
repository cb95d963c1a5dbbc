/*
 * Response envelope holding a result code, an error list and the common data.
 */
package jp.co.syrimex.reservation.api

data class CommonResult(var result: Int,
                        var errors: List<ApiError>?,
                        var data: CommonInfo?,
                        var useCache: Boolean? = null)
