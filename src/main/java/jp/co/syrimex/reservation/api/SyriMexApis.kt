/*
 * Declares a Retrofit interface whose methods each POST an options map as the request body to a
 * path relative to the base URL, returning an unexecuted Call typed to that endpoint's result
 * class.
 */
package jp.co.syrimex.reservation.api

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface SyriMexApis {
    @POST("common")
    fun common(@Body options: Map<String, @JvmSuppressWildcards Any>): Call<CommonResult>

    @POST("getMemberInfo")
    fun getMemberInfo(@Body options: Map<String, @JvmSuppressWildcards Any>): Call<MemberInfoResult>

    @POST("givePoint")
    fun givePoint(@Body options: Map<String, @JvmSuppressWildcards Any>): Call<GivePointResult>

    @POST("qrLoto")
    fun qrLoto(@Body options: Map<String, @JvmSuppressWildcards Any>): Call<QrLotoResult>

    @POST("getFacilityListByArea")
    fun getFacilityListByArea(@Body options: Map<String, @JvmSuppressWildcards Any>): Call<FacilityListByAreaResult>

    @POST("getFacilityListByLocation")
    fun getFacilityListByLocation(@Body options: Map<String, @JvmSuppressWildcards Any>): Call<FacilityListByLocationResult>

    @POST("getMapSignature")
    fun getMapSignature(@Body options: Map<String, @JvmSuppressWildcards Any>): Call<MapSignatureResult>

    @POST("checkoutDeclare")
    fun checkoutDeclare(@Body options: Map<String, @JvmSuppressWildcards Any>): Call<CheckoutDeclareResult>
}
