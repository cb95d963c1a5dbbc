/*
 * Holds the data payload of a checkout declaration response. Every field except the last overrides
 * ApiCommonData, so CommonUtil.commonCheck can read the shared fields.
 */
package jp.co.syrimex.reservation.api

/**
 * Only checkout_declare_alert_message belongs to this response alone and is not part of
 * ApiCommonData.
 */
data class CheckoutDeclareData(
        override var version_up_status: Int,
        override var version_up_msg: String?,
        override var store_url: String,
        override var is_login: Int,
        override var is_bottom_banner: Int?,
        override var bottom_banner: List<BannerInfo>?,
        override var area: List<AreaInfo>?,
        override var qr_loto_flg: Int,
        override var qr_loto_result: Int?,
        override var carbon_offset_day_before: Int,
        override var carbon_offset_two_day_before: Int,
        override var mypage_disp_badge_flg: Int,
        override var checkout_declare_flg: Int,
        override var checkout_declare_status: Int,
        override var checkout_declare_message: String?,
        override var is_model: Int,
        override var is_top_banner: Int,
        var checkout_declare_alert_message: String?,
) : ApiCommonData
