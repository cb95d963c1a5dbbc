/*
 * Provides an APICallback whose success and error handlers both do nothing, discarding the result.
 */
package jp.co.syrimex.reservation.view

import com.drametia.cyphysdk.APICallback

/**
 * 空コールバック
 */
class UnregisterFaceEmptyCallback : APICallback {
    override fun successBlock() {
        // 何もしない
    }

    override fun errorBlock() {
        // 何もしない
    }
}
