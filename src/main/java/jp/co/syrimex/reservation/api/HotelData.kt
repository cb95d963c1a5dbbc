/*
 * Holds one hotel's listing fields as mutable non-null strings, the numeric-looking ones included.
 */
package jp.co.syrimex.reservation.api

data class HotelData(
        var hi_id: String,
        var hi_name: String,
        var disp_order: String,
        var room_min: String,
        var room_max: String,
        var people_min: String,
        var people_max: String,
        var search_url: String
)
