/*
 * Fetches the shared app data on a GlobalScope coroutine, applies it to the given activity and
 * passes the parsed result to a callback. Parameters come from CommonUtil, the request goes
 * through CommonRepository as a blocking call, and on success complete runs before afterCommonApi;
 * any thrown error gives complete(null).
 */
package jp.co.syrimex.reservation.api

import jp.co.syrimex.reservation.common.CommonConst
import jp.co.syrimex.reservation.common.CommonUtil
import jp.co.syrimex.reservation.view.BaseActivity
import jp.co.syrimex.reservation.view.MainActivity
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class CommonModel {

    companion object {
        var instance = CommonModel()
            private set
    }

    @OptIn(DelicateCoroutinesApi::class)
    fun common(baseActivity: BaseActivity, isTop: Boolean = false, isDeviceToken: Boolean = false, complete: (result: CommonResult?) -> Unit) {

        // コルーチンで共通データを取得
        GlobalScope.async {
            try {
                // 共通パラメータを生成
                val param = CommonUtil.createCommonParam(baseActivity, isTop)

                // 必要ならばデバイストークンを追加
                if (isDeviceToken || (isTop && !CommonUtil.getFcmToken(baseActivity).isNullOrEmpty())) {
                    // A device token is sent when asked for, or on the top screen when a non-empty
                    // token exists; a null token adds nothing.
                    CommonUtil.getFcmToken(baseActivity)?.let {
                        param["device_token"] = it
                    }
                }

                // 共通データ取得
                var result = CommonRepository.instance.common(param).body()

                result?.data?.let {
                    // 共通データチェック
                    CommonUtil.commonCheck(baseActivity, it)

                    // ボトムメニュー、ヘッダー設定
                    if (baseActivity is MainActivity) {
                        baseActivity.setBottomMenu()
                    }
                    baseActivity.setHeader()

                    // トップの場合、取得したボトムバナー情報をCommonConstに設定
                    if (isTop) {
                        // The flag is true only when is_bottom_banner equals 1; the next overload
                        // call stores the banner list itself.
                        CommonConst.setBottomBanner(result.data!!.is_bottom_banner == 1)
                        CommonConst.setBottomBanner(result.data!!.bottom_banner)
                    }
                }
                complete(result)
                baseActivity.afterCommonApi()
            } catch (e: Throwable) {
                print(e)
                // On failure afterCommonApi is skipped, and complete runs on the coroutine's
                // background thread, as on success.
                complete(null)
            }
        }
    }
}
