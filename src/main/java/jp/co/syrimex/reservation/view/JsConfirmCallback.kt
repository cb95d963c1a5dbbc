/*
 * Completes a pending JavaScript confirm dialog, confirming on true and cancelling on false; a
 * null result does nothing.
 */
package jp.co.syrimex.reservation.view

import android.webkit.JsResult

/**
 * JsConfirm（OK/CANCELボタン）警告ダイアログ表示
 */
internal class JsConfirmCallback(
    private val result: JsResult?
) : (Boolean) -> Unit {
    override fun invoke(isOk: Boolean) {
        if (isOk) {
            result?.confirm()
        }
        else {
            result?.cancel()
        }
    }
}
