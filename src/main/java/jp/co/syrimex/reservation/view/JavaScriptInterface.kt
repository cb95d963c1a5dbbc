/*
 * Receives values from page JavaScript in a WebView. An empty value clears the WebView cache, and
 * "logout" drops the common data. Any other new value goes to CommonUtil.setRandParam, after which
 * the activity advances if isNext is set.
 */
package jp.co.syrimex.reservation.view

import android.webkit.JavascriptInterface
import android.webkit.WebView
import jp.co.syrimex.reservation.common.CommonConst
import jp.co.syrimex.reservation.common.CommonUtil

class JavaScriptInterface(val baseActivity: BaseActivity, var webView: WebView?) {
    companion object {
        /**
         * Kept in the companion object, so a repeated value is ignored even across new interface
         * instances.
         */
        var beforeRandParam: String = ""
    }

    @JavascriptInterface
    fun getValue(value: String) {
        // チェック
        if (value.isEmpty()) {
            // キャッシュを破棄する
            // WebViewはUIスレッドでしか操作できない
            webView?.post { webView?.clearCache(true) }
            return
        }
        var randParam = value
        if (randParam == "logout") {
            // 共通データの破棄
            CommonConst.setCommonData(null)
            randParam = ""
        }
        // 同じ値を二回呼び出さない
        if (beforeRandParam != value) {
            beforeRandParam = value
            CommonUtil.setRandParam(baseActivity, randParam) {
                if (baseActivity.isNext) {
                    baseActivity.next()
                }
            }
        }
    }

    @JavascriptInterface
    fun pdfData(data: String) {
        print(data)
    }
}
