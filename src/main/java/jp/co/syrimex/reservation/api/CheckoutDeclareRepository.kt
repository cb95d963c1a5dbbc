/*
 * Executes the checkout declaration request synchronously through Retrofit against the base URL
 * returned by url, so callers must stay off the main thread.
 */
package jp.co.syrimex.reservation.api

import java.io.IOException
import retrofit2.Response

class CheckoutDeclareRepository : BaseApiClient() {
    /**
     * チェックアウトの申告をする。
     */
    @Throws(IOException::class)
    fun checkoutDeclare(options: Map<String, Any>): Response<CheckoutDeclareResult> {
        return mRetrofit.create(SyriMexApis::class.java).checkoutDeclare(options).execute()
    }


    override val url : String
    get() = "https://api.booking-service.example/v1/app/"

    companion object {
        val instance = CheckoutDeclareRepository()
    }
}
