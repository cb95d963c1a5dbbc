package jp.co.syrimex.reservation.api

// 共通データ
data class CommonInfo(
    override var version_up_status: Int,        // バージョンアップ状態
    override var version_up_msg: String?,       // バージョンアップ文言
    override var store_url: String,            // ストア url
    override var is_login: Int,                // ログイン状態
    override var is_bottom_banner: Int?,       // ボトムバナー有無
    override var bottom_banner: List<BannerInfo>?,       // ボトムバナー情報
    override var area: List<AreaInfo>?,                  // エリア情報
    override var qr_loto_flg: Int,                   // QR以降申込可否
    override var qr_loto_result: Int?,               // QR以降申込成功/失敗
    override var carbon_offset_day_before: Int,      // 環境への取り組み 前日
    override var carbon_offset_two_day_before: Int,  // 環境への取り組み 二日前
    override var mypage_disp_badge_flg: Int,         // マイページバッジ表示制御フラグ
    override var checkout_declare_flg: Int,          // 外部連携チェックアウト案内の表示フラグ
    override var checkout_declare_status: Int,       // 外部連携チェックアウト案内のステータス
    override var checkout_declare_message: String?,  // 外部連携チェックアウト案内の文言情報
    override var is_model: Int,                 // 現在の機種がモデルルームを表示可能か(0:不可 1:可)
    override var is_top_banner: Int                 // トップページ上バナー表示可否
) : ApiCommonData
