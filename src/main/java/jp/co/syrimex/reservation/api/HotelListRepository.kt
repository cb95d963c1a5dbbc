/*
 * Sends Retrofit calls to the facility endpoints with the options map as request parameters. Each
 * call blocks on execute, so callers must run it off the main thread; the base address comes from
 * the url override.
 */
package jp.co.syrimex.reservation.api

import retrofit2.Response

class HotelListRepository : BaseApiClient() {
    // API getFacilityListByArea
    fun getFacilityListByArea(options: Map<String, Any>): Response<FacilityListByAreaResult>{
        // A fresh service proxy is created on every call; execute throws on network failure.
        return mRetrofit.create(SyriMexApis::class.java).getFacilityListByArea(options).execute()
    }

    // API getFacilityListByLocation
    fun getFacilityListByLocation(options: Map<String, Any>): Response<FacilityListByLocationResult>{
        return mRetrofit.create(SyriMexApis::class.java).getFacilityListByLocation(options).execute()
    }

    override val url: String get() {
        // return app url
        return "https://api.lodging-service.example/v1/app/"
    }

    companion object {
        private var instance =
            HotelListRepository()

        // instance for HotelListRepository
        fun getInstance(): HotelListRepository {
            return instance
        }
    }
}
