package jp.co.syrimex.reservation.api

import retrofit2.Response

class GetSignatureRepository: BaseApiClient() {
    companion object {
        val instance = GetSignatureRepository()
    }

    fun getMapSignature(options: Map<String, Any>): Response<MapSignatureResult> {
        val apiService = mRetrofit.create(SyriMexApis::class.java)
        // Runs the call synchronously on the calling thread, so callers must stay off the main
        // thread.
        val result: Response<MapSignatureResult> = apiService.getMapSignature(options).execute()
        return result
    }

    /**
     * Base address for the relative paths in SyriMexApis; must end with a slash so relative
     * paths resolve under it.
     */
    override val url: String get() {
        return "https://api.lodging.example/v1/app/"
    }
}
