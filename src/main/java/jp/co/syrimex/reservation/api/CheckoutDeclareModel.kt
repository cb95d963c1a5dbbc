/*
 * Sends a checkout declaration on a background coroutine and reports the outcome through a
 * callback. It builds the common parameters from the activity, adds the flag, runs the blocking
 * repository call, and checks the shared data fields before calling back.
 */
package jp.co.syrimex.reservation.api

import jp.co.syrimex.reservation.common.CommonUtil
import jp.co.syrimex.reservation.view.BaseActivity
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import retrofit2.Response

class CheckoutDeclareModel {
    /**
     * チェックアウトの申告をする。
     */
    fun checkoutDeclare(baseActivity: BaseActivity, checkoutDeclareFlg: Int, complete: (CheckoutDeclareResult?) -> Unit) {
        // The callback runs on the coroutine's thread, not the caller's.
        GlobalScope.async {
            try {
                val options = CommonUtil.createCommonParam(baseActivity)
                options["checkout_declare_flg"] = checkoutDeclareFlg
                val response: Response<CheckoutDeclareResult> =
                        CheckoutDeclareRepository.instance.checkoutDeclare(options)
                val result = response.body()
                if (result?.data != null) {
                    CommonUtil.commonCheck(baseActivity, result.data!!)
                }
                complete(result)
            } catch (tx: Throwable) {
                System.out.print(tx)
                complete(null)
            }
        }
    }

    companion object {
        val instance = CheckoutDeclareModel()
    }
}
