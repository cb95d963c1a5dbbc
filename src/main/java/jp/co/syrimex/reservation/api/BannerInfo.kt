/*
 * Holds a nullable image URL, link URL and Int display type for one banner.
 */
package jp.co.syrimex.reservation.api

data class BannerInfo(
    var image_url: String? = null,
    var link_url: String? = null,
    var disp_type: Int? = null
)
