package jp.co.syrimex.reservation.api

/**
 * Kotlinによる自動実装用
 */
data class FacilityListByAreaData (
    override var version_up_status : Int,
    override var version_up_msg : String?,
    override var store_url : String,
    override var is_login : Int,
    override var is_bottom_banner : Int?,
    override var bottom_banner : List<BannerInfo>?,
    override var area : List<AreaInfo>?,
    override var qr_loto_flg: Int,
    override var qr_loto_result: Int?,
    override var carbon_offset_day_before : Int,
    override var carbon_offset_two_day_before : Int,
    override var mypage_disp_badge_flg : Int,
    override var checkout_declare_flg : Int,
    override var checkout_declare_status : Int,
    override var checkout_declare_message : String?,
    override var is_model : Int,
    override var is_top_banner : Int,

    var hotels : HotelDataList

) : ApiCommonData
