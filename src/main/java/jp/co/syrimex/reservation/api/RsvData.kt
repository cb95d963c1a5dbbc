/*
 * Holds one reservation as nullable strings; dates, URLs and flags stay unparsed and may be
 * absent.
 */
package jp.co.syrimex.reservation.api

data class RsvData(
    var hotel_name: String?,
    var rsv_date: String?,
    var rsv_url: String?,
    var checkin_date: String?,
    var checkin: String?,
    var checkout: String?,
    var facility_img_url: String?,
    var super_checkin: String?,
    var future_flg: String?
)
