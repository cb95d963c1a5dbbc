/*
 * Passes the base64 image of a local broadcast to func. It unregisters itself before anything
 * else, so it stops receiving after its first broadcast. Only status 0 delivers anything, and a
 * missing image arrives as an empty string.
 */
package jp.co.syrimex.reservation.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * 顔画像選択画面で選ばれた画像（base64）を func に渡す
 */
class CyphySelectedFaceImageReceiver(private val func: (String) -> Unit) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this)
        if (intent.getIntExtra("status", -1) == 0) {
            func(intent.getStringExtra("image") ?: "")
        }
    }
}
