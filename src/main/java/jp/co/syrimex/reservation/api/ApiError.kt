/*
 * Holds an error code and message plus an optional link, null by default.
 */
package jp.co.syrimex.reservation.api

data class ApiError(
    val errorCode: String,
    val errorMessage: String,
    val errorLink: String? = null
)
