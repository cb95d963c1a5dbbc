/*
 * Makes the synchronous Retrofit call for QR@はがき issuing against a fixed base URL, through one
 * shared instance.
 */
package jp.co.syrimex.reservation.api

import java.io.IOException
import retrofit2.Response

class QrLotoRepository: BaseApiClient() {

    companion object {
        private var instance: QrLotoRepository = QrLotoRepository()
        fun getInstance(): QrLotoRepository {
            return instance
        }
    }

    override val url: String get() {
        return "https://api.booking-service.example/v1/app/"
    }


    @Throws(IOException::class)
    fun qrLoto(options: Map<String, Any>): Response<QrLotoResult> {

        // execute() blocks the calling thread until the response arrives, so it must be called off
        // the main thread.
        val response = mRetrofit
            .create(SyriMexApis::class.java)
            .qrLoto(options)
            .execute()

        return response
    }
}
