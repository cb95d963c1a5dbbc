/*
 * Takes a response's bookings array, appends one empty array, and registers it again through
 * registerFace under the given name, ignoring that call's outcome.
 */
package jp.co.syrimex.reservation.view

import com.drametia.cyphysdk.APICallback
import org.json.JSONArray
import org.json.JSONObject

/**
 * 取得した予約情報に空の配列を加えて顔情報を再登録する
 */
class UnregisterFaceSuccessCallback(
        private val activity: BaseActivity,
        private val name : String) : APICallback {
    override fun errorBlock() {
        // 何もしない
    }


    override fun successBlock(response: JSONObject?) {
        if (null == response) {
            return
        }

        try {
            val page = response.getJSONArray("bookings")
            val additionalBooking = JSONArray()
            // The empty array becomes one extra element: two bookings in the response are sent as
            // three.
            page.put(additionalBooking)

            val nextParams = JSONObject()
            nextParams.put("bookings", page)
            BaseActivity.getCyphyAccessManager(activity).registerFace(name, nextParams, UnregisterFaceEmptyCallback())
        } catch (e: Exception){
        }
    }
}
