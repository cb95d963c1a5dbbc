/*
 * Carries the payload of the QR@はがき issuing response, which is the fields shared through
 * ApiCommonData (update status, login state, banners, areas, CO2 and check-out flags) plus two
 * fields that only this class has.
 */
package jp.co.syrimex.reservation.api

/**
 * The overridden properties let code typed against ApiCommonData read this payload. qr_loto_point
 * and qr_loto_msg are nullable, so a response may leave out the consumed points or the message.
 */
data class QrLotoData (
    /**
     * アップデートの状態
     */
    override var version_up_status: Int,

    /**
     * アップデートメッセージ
     */
    override var version_up_msg: String?,

    /**
     * ストアURL
     */
    override var store_url: String,

    /**
     * ログイン済か
     */
    override var is_login: Int,

    /**
     * ボトムバナー
     */
    override var is_bottom_banner: Int?,

    /**
     * ボトムバナー
     */
    override var bottom_banner: MutableList<BannerInfo>?,

    /**
     * 地区コードと地区名
     */
    override var area: MutableList<AreaInfo>?,

    /**
     * QR@はがきサービスフラグ
     */
    override var qr_loto_flg: Int,

    /**
     * QR@はがきサービス結果
     */
    override var qr_loto_result: Int?,

    /**
     * Co2フラグ
     */
    override var carbon_offset_day_before: Int,

    /**
     * Co2フラグ Co2ポイントカードフラグ
     */
    override var carbon_offset_two_day_before: Int,

    /**
     * マイページバッジ表示フラグ
     */
    override var mypage_disp_badge_flg: Int,

    /**
     * Co2 チェックアウトフラグ
     */
    override var checkout_declare_flg: Int,

    /**
     * Co2 チェックアウトステータス
     */
    override var checkout_declare_status: Int,

    /**
     * Co2 チェックアウトメッセージ
     */
    override var checkout_declare_message: String?,

    /**
     * チャットボットサービス判定
     */
    override var is_model: Int,

    /**
     * トップバナー
     */
    override var is_top_banner: Int,

    /**
     * 消費ポイント数
     */
    var qr_loto_point: Int?,

    /**
     * メッセージ
     */
    var qr_loto_msg: String?,

): ApiCommonData {

}
