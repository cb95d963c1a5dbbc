/*
 * Declares the shared fields a response type exposes: mostly Int values, nullable message strings,
 * and nullable BannerInfo and AreaInfo lists, with store_url, bottom_banner and area read-only and
 * the rest mutable.
 */
package jp.co.syrimex.reservation.api

interface ApiCommonData {
    var qr_loto_flg: Int
    var qr_loto_result: Int?
    var is_login: Int
    var carbon_offset_two_day_before: Int
    var carbon_offset_day_before: Int
    var version_up_status: Int
    var version_up_msg: String?
    var is_model: Int
    var mypage_disp_badge_flg: Int
    var checkout_declare_flg: Int
    var checkout_declare_message: String?
    var checkout_declare_status: Int
    val store_url: String?
    var is_top_banner: Int
    val bottom_banner: List<BannerInfo>?
    var is_bottom_banner: Int?
    val area: List<AreaInfo>?
}
