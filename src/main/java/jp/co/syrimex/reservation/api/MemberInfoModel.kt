/*
 * Loads member info on a background coroutine: it builds common request parameters from the
 * activity, calls the repository's blocking request, runs common checks on any returned data, and
 * stores that data in CommonConst. It then hands the whole result to the callback.
 */
package jp.co.syrimex.reservation.api

import jp.co.syrimex.reservation.common.CommonConst
import jp.co.syrimex.reservation.common.CommonUtil
import jp.co.syrimex.reservation.view.BaseActivity
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

/**
 * ユーザーデータ
 */
class MemberInfoModel {

    /**
     * インスタンス
     */
    companion object {

        /**
         * シングルトンで保持
         */
        private val instanceHolder = MemberInfoModel()

        /**
         * インスタンス
         */
        val instance: MemberInfoModel get() = MemberInfoModel.instanceHolder
    }

    /**
     * 会員情報取得
     */
    fun getMemberInfo(baseActivity: BaseActivity, complete: (MemberInfoResult?) -> Unit) {
        GlobalScope.async {
            try {
                //パラメータ設定
                val options = CommonUtil.createCommonParam(baseActivity)

                //会員情報取得
                val result = MemberInfoRepository.instance
                    .getMemberInfo(options)
                    .body()

                //結果ハンドリング
                result?.data?.let {
                    //共通処理
                    CommonUtil.commonCheck(baseActivity, it)
                }

                //ユーザーデータ設定
                CommonConst.setMemberInfo(result?.data)
                // The callback runs on a GlobalScope background thread, not the UI thread, and
                // still receives the result when its data is null.
                complete(result)
            } catch (e: Throwable) {
                print(e)
                // Any failure, including a network IOException or an exception thrown by complete
                // itself, reaches the callback as null.
                complete(null)
            }
        }
    }
}
