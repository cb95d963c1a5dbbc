/*
 * Confirms the pending JavaScript alert when invoked; a null result is ignored.
 */
package jp.co.syrimex.reservation.view

import android.webkit.JsResult

/**
 * JsAlert（OKボタン）警告ダイアログ表示
 */
internal class JsAlertOkCallback(
    private val result: JsResult?
) : () -> Unit {
    override fun invoke() {
        result?.confirm()
    }
}
