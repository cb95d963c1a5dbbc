/*
 * Runs the facility-list requests on a background coroutine. Each method builds the shared
 * parameter map from CommonUtil, adds its own query fields, and calls the repository's blocking
 * request. It passes any response data to CommonUtil.commonCheck, then hands the body to the
 * callback. A thrown error is printed and the callback gets null.
 */
package jp.co.syrimex.reservation.api

import jp.co.syrimex.reservation.common.CommonUtil
import jp.co.syrimex.reservation.view.BaseActivity
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class HotelListModel {

    fun getFacilityListByArea(baseActivity: BaseActivity, area_cd: String, complete: (result: FacilityListByAreaResult?) -> Unit) {
        // The Deferred is not kept, so the method returns at once and the result reaches the
        // caller only through complete, on a Default dispatcher thread.
        GlobalScope.async {
            try {
                val options = CommonUtil.createCommonParam(baseActivity)
                options["area_cd"] = area_cd
                val result = HotelListRepository.getInstance().getFacilityListByArea(options)
                // body() is null for an unsuccessful response, so the check is skipped and
                // complete receives null.
                if (result.body()?.data != null) {
                    CommonUtil.commonCheck(baseActivity, result.body()?.data!!)
                }
                complete(result.body())
            } catch (e: Throwable) {
                System.out.print(e)
                complete(null)
            }
        }
    }

    fun getFacilityListByLocation(baseActivity: BaseActivity, lat: Double, lng: Double, range: Int, complete: (result: FacilityListByLocationResult?) -> Unit) {
        GlobalScope.async {
            try {
                val options = CommonUtil.createCommonParam(baseActivity)
                options["lat"] = lat
                options["lon"] = lng
                // a non-positive range means no limit and marks the first search
                options["range"] = if (range > 0) range else "all"
                // For example, range 0 sends range "all" with is_first 1, and range 5 sends range
                // 5 with is_first 0.
                options["is_first"] = if (range <= 0) 1 else 0
                val result = HotelListRepository.getInstance().getFacilityListByLocation(options)
                if (result.body()?.data != null) {
                    CommonUtil.commonCheck(baseActivity, result.body()?.data!!)
                }
                complete(result.body())
            } catch (e: Throwable) {
                System.out.print(e)
                complete(null)
            }
        }
    }

    companion object {
        /**
         * One shared instance, created when the companion object is first used.
         */
        private var instance =
            HotelListModel()

        fun getInstance(): HotelListModel {
            return instance
        }
    }

}
