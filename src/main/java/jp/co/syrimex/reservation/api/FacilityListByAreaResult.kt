package jp.co.syrimex.reservation.api

/**
 * Kotlinによる自動実装用
 */
data class FacilityListByAreaResult (
    var result : Int,
    var errors: List<ApiError>?,
    var data : FacilityListByAreaData?
)
