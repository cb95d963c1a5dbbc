package jp.co.syrimex.reservation.api

/**
 * 会員情報
 */
data class MemberInfoData(
    override var version_up_status: Int,
    override var version_up_msg: String?,
    override var store_url: String,
    //ログイン状態
    override var is_login: Int,
    //バナー表示・非表示フラグ
    override var is_bottom_banner: Int?,
    //バナー情報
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
    //模擬店舗フラグ　0：本番　1：模擬
    override var is_model: Int,
    //バナー表示・非表示フラグ 0：非表示 1：表示
    override var is_top_banner: Int,
    //会員情報
    var member_info: MemberInfo,
    // 会員ランク情報
    var rank_info: RankInfo?,
    //予約情報
    var reservation_info: ReservationInfo,
    //明日チェックアウト宣言の案内メッセージ
    var checkout_declare_help: String?,
) : ApiCommonData
