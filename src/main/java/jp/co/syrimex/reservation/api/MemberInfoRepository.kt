/*
 * Singleton Retrofit client that runs the member-info request synchronously and returns the raw
 * Response, so callers read the body and status themselves.
 */
package jp.co.syrimex.reservation.api

import java.io.IOException
import retrofit2.Response

class MemberInfoRepository : BaseApiClient() {

    /**
     * インスタンス
     */
    companion object {

        /**
         * シングルトンで保持
         */
        private val instanceHolder = MemberInfoRepository()

        /**
         * インスタンス
         */
        val instance: MemberInfoRepository get() = instanceHolder
    }

    // URL
    override val url: String get() {
        return "https://api.booking-service.example/v1/app/"
    }

    /**
     * 会員情報取得
     */
    @Throws(IOException::class)
    fun getMemberInfo(options: Map<String, Any>): Response<MemberInfoResult> {
        // execute() blocks the calling thread until the response arrives, so callers must run this
        // off the main thread, as the model's coroutine does.
        return mRetrofit
            .create<SyriMexApis>(SyriMexApis::class.java)
            .getMemberInfo(options)
            .execute()
    }
}
