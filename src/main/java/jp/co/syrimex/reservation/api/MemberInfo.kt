/*
 * Holds one member's profile and point figures as mutable fields: name and reading, login ID,
 * member number and barcode image, point counts, expiry date and current-term stay count.
 */
package jp.co.syrimex.reservation.api

/**
 * Only the expiry date and stay count may be null, and the stay count is kept as a String, not a
 * number.
 */
data class MemberInfo(
    var name                       : String,
    /* 名前のフリガナ */ var name_pronunciation       : String,
    /*  ログイン ID      　　　　　 　　　　　 　　 　 */ var login_id                  : String,
    /*  スマートメンバーズ 会員番号 　　　　　　　　　　 */ var ssm_member_id             : String,
    /*  スマートメンバーズ 会員バーコード(イメージ)  　 */ var ssm_member_qr             : String,
    /*  有効ポイント 　　　　　　                    */ var enabled_point            : Int,
    /*  有効期限が近い保有ポイント 　　　　　　       */ var expired_point            : Int,
    /*  保有ポイントの失効日   　　　　　　           */ var expired_date             : String?,
    /*  当期の泊数       　　　　　　                */ var current_term_stay_counts: String?,
)
