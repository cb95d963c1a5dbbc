/*
 * Fetches a map signature for a target string on a background coroutine and returns it through a
 * callback. Common request parameters are built from the activity first.
 */
package jp.co.syrimex.reservation.api

import java.net.URLEncoder

import jp.co.syrimex.reservation.common.CommonUtil
import jp.co.syrimex.reservation.view.BaseActivity

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

// 座標署名取得
class GetSignatureModel {

    companion object {
        val instance: GetSignatureModel = GetSignatureModel()
    }

    fun getMapSignature(baseActivity: BaseActivity, target: String, complete: (MapSignatureResult?) -> Unit) {
        GlobalScope.async {
            try {
                val map = CommonUtil.createCommonParam(baseActivity)
                // The target is URL-encoded as UTF-8 before it joins the common parameters.
                map["target"] = URLEncoder.encode(target, "UTF-8")
                val response = GetSignatureRepository.instance.getMapSignature(map)
                var result = response.body()
                // The common check runs only when the response body has data.
                result?.data?.let {
                    CommonUtil.commonCheck(baseActivity, it)
                }
                complete(result)
            } catch (e: Throwable) {
                print(e)
                complete.invoke(null)
            }
        }
    }

}
