/*
 * Sends the common API call as a blocking Retrofit request to a fixed base URL and returns the raw
 * response without checking its status.
 */
package jp.co.syrimex.reservation.api

import java.io.IOException
import retrofit2.Response

class CommonRepository : BaseApiClient() {
    companion object {
        var instance = CommonRepository()
            private set
    }

    @Throws(IOException::class)
    fun common(options: Map<String, Any>): Response<CommonResult> {
        return mRetrofit.create(SyriMexApis::class.java).common(options).execute()
    }

    override val url: String get() = "https://api.hotel-app.example/v1/app/"

}
