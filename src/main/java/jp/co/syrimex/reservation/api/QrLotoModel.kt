/*
 * Issues a QR@はがき request on a background coroutine and reports through a callback. The shared
 * instance builds common parameters, makes a blocking repository call, checks any returned payload
 * and then calls complete.
 */
package jp.co.syrimex.reservation.api

import jp.co.syrimex.reservation.common.CommonUtil
import jp.co.syrimex.reservation.view.BaseActivity
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class QrLotoModel {

    companion object {
        private var instance: QrLotoModel = QrLotoModel()
        fun getInstance(): QrLotoModel {
            return instance
        }
    }

    /**
     * QR@はがき発行
     */
    fun qrLoto(baseActivity: BaseActivity, complete: (result: QrLotoResult?) -> Unit) {

        GlobalScope.async {
            try {

                var options = CommonUtil.createCommonParam(baseActivity)

                val response = QrLotoRepository.getInstance().qrLoto(
                    options = options,
                ).body()

                // 共通データのチェック
                if (response?.data != null) {
                    CommonUtil.commonCheck(baseActivity, data = response.data!!)
                }
                // complete receives null when the response has no body. It runs on a background
                // dispatcher thread, not the UI thread.
                complete(response)
            } catch (e: Throwable) {
                System.out.print(e)
                // Any thrown error, including one from commonCheck, becomes complete(null).
                complete(null)
            }
        }

    }
}
