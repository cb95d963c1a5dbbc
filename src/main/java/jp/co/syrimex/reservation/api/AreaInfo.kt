/*
 * Pairs a nullable area code and name, both defaulting to null.
 */
package jp.co.syrimex.reservation.api

data class AreaInfo(
    var area_cd: String? = null,
    var area_name: String? = null
)
