package jp.co.syrimex.reservation.api

/**
 * Kotlinによる自動実装用
 */
data class FacilityListByAreaData (
    override var version_up_status : Int,
    override var version_up_msg : String?,
    override var store_url : String,
    private var is_login : Int,
    private var is_bottom_banner : Int?,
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
    private var is_model : Int,
    private var is_top_banner : Int,

    var hotels : HotelDataList

) : ApiCommonData {
    /**
     * The is_ fields are private, so ApiCommonData callers reach them only through these getter
     * and setter pairs. A null here is stored as given.
     */
    override fun set_bottom_banner(is_bottom_banner: Int?) {
        this.is_bottom_banner = is_bottom_banner
    }

    override fun is_bottom_banner() : Int? {
        return is_bottom_banner
    }

    /**
     * All the is_ fields are constructor properties, so each setter also changes equals and
     * hashCode. Avoid mutating an instance held in a hash-based set or map key.
     */
    override fun is_login() : Int {
        return is_login
    }

    override fun set_login(is_login : Int) {
        this.is_login = is_login
    }

    override fun is_model() : Int {
        return is_model
    }

    override fun set_model(is_model: Int) {
        this.is_model = is_model
    }

    override fun is_top_banner() : Int {
        return is_top_banner
    }

    override fun set_top_banner(is_top_banner : Int) {
        this.is_top_banner = is_top_banner
    }


}
