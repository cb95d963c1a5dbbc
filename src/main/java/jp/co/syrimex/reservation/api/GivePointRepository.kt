/*
 * Sends the give-point request synchronously through a SyriMexApis service built on the inherited
 * Retrofit instance.
 */
package jp.co.syrimex.reservation.api

import retrofit2.Response

class GivePointRepository: BaseApiClient() {

    companion object {
        val instance = GivePointRepository()
    }

    fun givePoint(options: Map<String, Any>): Response<GivePointResult> {
        val apiService = mRetrofit.create(SyriMexApis::class.java)
        // execute() blocks the calling thread and throws on network failure.
        val result: Response<GivePointResult> = apiService.givePoint(options).execute()
        return result
    }

    override val url: String get() {
        return "https://api.lodging.example/v1/app/"
    }

}
