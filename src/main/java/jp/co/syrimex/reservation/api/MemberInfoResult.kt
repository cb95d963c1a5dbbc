/*
 * Holds a member-info API response: a status code, an optional error list and an optional payload.
 */
package jp.co.syrimex.reservation.api

data class MemberInfoResult(
    /**
     * 通信状態
     */
    var result: Int,
    /**
     * レスポンスエラー
     */
    val errors: MutableList<ApiError>?,
    /**
     * レスポンスデータ
     */
    var data: MemberInfoData?
)
