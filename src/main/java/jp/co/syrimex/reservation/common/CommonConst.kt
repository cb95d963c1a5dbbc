/*
 * Holds the app's process-wide mutable state in one object: API common data, member info, cache
 * flag, areas, bottom banners, hotel lists per area code, CO2 and loto figures, and the current
 * search conditions. Any code reads and writes these vars directly. Only hotelListMap is a
 * concurrent map; the other fields give no ordering or visibility promise between threads. The
 * setters assign the same fields that the @JvmField properties already expose.
 */
package jp.co.syrimex.reservation.common

import java.util.concurrent.ConcurrentHashMap
import jp.co.syrimex.reservation.api.ApiCommonData
import jp.co.syrimex.reservation.api.AreaInfo
import jp.co.syrimex.reservation.api.BannerInfo
import jp.co.syrimex.reservation.api.HotelData
import jp.co.syrimex.reservation.api.MemberInfoData

/**
 * アプリ全体で共有する状態
 */
object CommonConst {
    const val API_SALT = ""

    @JvmField var commonData: ApiCommonData? = null      // 共通データ
    @JvmField var memberInfo: MemberInfoData? = null     // 会員情報
    @JvmField var useCache: Boolean? = null              // キャッシュ利用
    var area: List<AreaInfo>? = null                     // エリア情報
    @JvmField var isBottomBanner = false                 // ボトムバナー表示可否
    @JvmField var bottomBanner: List<BannerInfo>? = null // ボトムバナー情報

    // エリアコード毎のホテル一覧（バックグラウンドのコールバックから書き込まれる）
    val hotelListMap: MutableMap<String, List<HotelData>> = ConcurrentHashMap()
    var hotelList: List<HotelData>? = null               // 選択中エリアのホテル一覧

    // CO2 (環境への取り組み)
    var beforeCo2 = -1
    var afterCo2 = -1
    var lotoWinPoint = 0

    // 検索条件
    var selectedAreaCode = -1
    /**
     * -1 is the start value, and the test base resets both area and hotel code to it for a fresh
     * start.
     */
    var selectedHotelCode = -1
    var selectedDate: String? = null
    var selectedDays = 1
    var selectedRooms = 1
    var selectedPeopleAdult = 1
    var selectedPeopleEss = 0
    var selectedPeopleInfant = 0

    fun setCommonData(data: ApiCommonData?) {
        commonData = data
    }

    fun setMemberInfo(data: MemberInfoData?) {
        memberInfo = data
    }

    fun setUseCache(useCache: Boolean?) {
        this.useCache = useCache
    }

    fun setBottomBanner(isBottomBanner: Boolean) {
        this.isBottomBanner = isBottomBanner
    }

    /**
     * Kotlin chooses between the two setBottomBanner overloads by argument type, and the Boolean
     * parameter is non-null, so setBottomBanner(null) always clears the banner list and never
     * changes the flag.
     */
    fun setBottomBanner(bottomBanner: List<BannerInfo>?) {
        this.bottomBanner = bottomBanner
    }
}
