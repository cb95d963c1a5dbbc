/*
 * Builds a Retrofit instance for subclasses that supply url. It uses Moshi and an OkHttp client
 * with 30-second connect and read timeouts. One interceptor adds headers when an activity is
 * available, rewrites responses, and ends the process on 503.
 */
package jp.co.syrimex.reservation.api

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.TimeUnit
import jp.co.syrimex.reservation.R
import jp.co.syrimex.reservation.common.CommonUtil
import jp.co.syrimex.reservation.common.SyriMexApplication
import kotlin.system.exitProcess
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

abstract class BaseApiClient{
    abstract val url:String

    /**
     * Assigned in init, so it is set before any subclass constructor body runs.
     */
    var mRetrofit: Retrofit

    private fun getClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
        builder.addInterceptor(object: Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                var request = chain.request()
                // Headers are added only while the application holds a base activity; without one,
                // the request goes out unchanged.
                val activity = SyriMexApplication.baseActivity
                if(activity != null) {
                    // The token header is skipped when the stored token is null or empty.
                    val token = CommonUtil.getFixedToken(activity)
                    if (token != null && !token.isEmpty()) {
                        request = request.newBuilder().addHeader("fixedToken", token).build()
                    }
                    // The app marker header is sent whenever an activity exists, even with no
                    // token.
                    request = request.newBuilder().addHeader("syrimexApp", "1").build()
                }
                chain.connection()
                val response = chain.proceed(request)
                // レスポンスをJSONとして解析し、503以外はステータス200で返す
                var obj:JSONObject? = null
                try{
                    // Reads the whole body as UTF-8; a body that isn't a JSON object throws into
                    // the catch and leaves obj null.
                    obj = JSONObject(response.body?.bytes()?.toString(Charsets.UTF_8))
                    // Any other status, such as 400 or 500, is rebuilt as 200 with the
                    // re-serialised JSON, so Retrofit counts it as successful.
                    if (response.code != 503) {
                        return response.newBuilder()
                            .body(
                                ResponseBody.create(
                                    response.body!!.contentType(),
                                    obj.toString()
                                )
                            )
                            .code(200)
                            .build()
                    }
                }catch (e:Exception){
                    print(e)
                }
                // Reached for 503, or for other codes whose body failed to parse; those are
                // returned with their own status.
                if(response.code == 503){
                    if(activity == null){
                        // With no activity to show a message on, the process exits at once.
                        exitProcess(1)
                    }else{
                        var errorMessage:String? = null
                        try {
                            // Takes the first entry of result.errors; a missing key throws and is
                            // ignored, leaving the message null.
                            errorMessage = obj?.getJSONObject("result")?.getJSONArray("errors")?.getJSONObject(0)?.getString("errorMessage")
                        }catch (e:java.lang.Exception){
                        }
                        // Falls back to the maintenance string when no message was found;
                        // exitProcess runs inside the lambda given to showMessage.
                        activity.showMessage( if(errorMessage.isNullOrEmpty()) activity.getString(R.string.maintenance) else errorMessage ){
                            exitProcess(1)
                        }
                        return response
                    }
                }
                return response
            }
        }).connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
        return builder.build()
    }

    init {
        val moshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory()).build()
        // The syrimex.api.url system property, when set, replaces the subclass's url as the base
        // URL.
        mRetrofit = Retrofit.Builder()
            .baseUrl(System.getProperty("syrimex.api.url") ?: url)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .client(getClient())
            .build()
    }
}
