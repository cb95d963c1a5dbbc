/*
 * Makes the give-point call off the caller's thread. It builds the common parameters from the
 * activity, adds the ticket, and runs GivePointRepository's blocking request.
 */
package jp.co.syrimex.reservation.api

import jp.co.syrimex.reservation.common.CommonUtil
import jp.co.syrimex.reservation.view.BaseActivity
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class GivePointModel {
    companion object {
        val instance = GivePointModel()
    }

    // Sends the request in the background; complete receives the body, or null on any failure.
    fun givePoint(baseActivity: BaseActivity, pmsTicket: String, complete: (GivePointResult?) -> Unit) {
        // The Deferred is thrown away, so complete is the only result and runs on a background
        // thread.
        GlobalScope.async {
            try {
                val param = CommonUtil.createCommonParam(baseActivity)
                param["pms_ticket"] = pmsTicket
                // body() is null for a non-2xx status, so complete sees null then too.
                val result: GivePointResult? = GivePointRepository.instance.givePoint(param).body()
                complete.invoke(result)
            } catch (t: Throwable) {
                print(t)
                complete.invoke(null)
            }
        }
    }
}
