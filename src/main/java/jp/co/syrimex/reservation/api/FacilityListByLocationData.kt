package jp.co.syrimex.reservation.api

/**
 * Response payload for the hotel search by location. The fields marked override come from
 * ApiCommonData, so shared checks can read this type the same way as other screens. The rest
 * (count, search_msg, hotels, range_info) is specific to this search. count is a String, not an
 * Int, so parse it before doing arithmetic.
 */
data class FacilityListByLocationData(
    /** アプリバージョン状態 */
    override var version_up_status: Int,
    /** アプリバージョンメッセージ */
    override var version_up_msg: String?,
    /** アプリアップデートURL */
    override var store_url: String,
    /** ログイン状態 0:ログインなし 1:ログイン済み */
    override var is_login: Int,
    /** フッターバナー表示フラグ 0:表示しない 1:表示する */
    override var is_bottom_banner: Int?,
    /** フッターバナー */
    override var bottom_banner: MutableList<BannerInfo>?,
    /** エリア */
    override var area: MutableList<AreaInfo>?,
    /** Qrloto 利用フラグ 0:利用不可 1:利用可  */
    override var qr_loto_flg: Int,
    /** Qrloto 結果表示フラグ 0:結果表示不可 1:結果表示可  */
    override var qr_loto_result: Int?,
    /** 当日のカーボンオフセット状況 0:サービス対応ホテルで休泊予約がある場合 1:サービス対応ホテルで休泊予約が存在しない場合  */
    override var carbon_offset_day_before: Int,
    /** 明日のカーボンオフセット状況 0:サービス対応ホテルで休泊予約がある場合 1:サービス対応ホテルで休泊予約が存在しない場合  */
    override var carbon_offset_two_day_before: Int,
    /** マイページのバナーのNEWバッジ表記状態 0:表示しない 1:表示する  */
    override var mypage_disp_badge_flg: Int,
    /** チェックアウト申請フラグ 0:表示しない 1:表示する */
    override var checkout_declare_flg: Int,
    /** チェックアウト申請区分 0:申請なし、1:申請あり（メンバー側）2:申請あり（ホテル側） */
    override var checkout_declare_status: Int,
    /** チェックアウト申請ホテル側メッセージ */
    override var checkout_declare_message: String?,
    /** 割引モデル判定フラグ 0:非表示 1:表示・アップルストアURL 2:表示・グーグルストアURL */
    override var is_model: Int,
    /** ホーム画面トップバナー表示フラグ 0:表示しない 1:表示する */
    override var is_top_banner: Int,
    /** 件数 */
    var count: String,
    /** 検索結果メッセージ */
    var search_msg: String?,
    /** ホテル一覧 */
    var hotels: HotelDetailDataList,
    /** レンジ持ち情報 */
    var range_info: RangeInfo?
) : ApiCommonData
