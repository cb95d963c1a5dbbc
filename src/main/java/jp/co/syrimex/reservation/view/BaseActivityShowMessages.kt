/*
 * Shows each API error with showMessage, in list order; an empty list shows nothing.
 */
package jp.co.syrimex.reservation.view

import jp.co.syrimex.reservation.api.ApiError

/**
 * メッセージ表示
 */
suspend fun BaseActivity.showMessages(errors: List<ApiError>) {
    for (e in errors) {
        showMessage(e)
    }
}
