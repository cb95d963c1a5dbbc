/*
 * Holds one hotel's detail fields as mutable strings, coordinates and distance included.
 */
package jp.co.syrimex.reservation.api

/**
 * Only calender_url and html may be null.
 */
data class HotelDetailData(
        var hi_id: String,
        var hi_name: String,
        var lat: String,
        var lon: String,
        var zip_code: String,
        var address: String,
        var tel: String,
        var image_url: String,
        var distance: String,
        var official_top_url: String,
        var calender_url: String?,
        var html: String?
)
