/*
 * Object handed to a WebView's JavaScript. getValue takes a value from the page and passes it to
 * CommonUtil.setRandParam, skipping it when it equals the last value seen. After storing, it calls
 * next on the activity if isNext is set. "logout" clears CommonConst.commonData and stores an
 * empty value, and an empty string clears the web view cache instead.
 */
package jp.co.syrimex.reservation.view

import android.webkit.JavascriptInterface
import android.webkit.WebView
import jp.co.syrimex.reservation.common.CommonConst
import jp.co.syrimex.reservation.common.CommonUtil

class FragmentJavaScriptInterface(val baseActivity: BaseActivity, var webView: WebView?) {
    companion object {
        /**
         * In the companion, so the repeat check is shared by every instance and web view for the
         * life of the process.
         */
        var beforeRandParam = ""
    }

    @JavascriptInterface
    fun getValue(value: String) {
        if (value.isNotEmpty()) {

            var inputValue = value

            if (value == "logout") {
                // ログアウト
                CommonConst.commonData = null
                inputValue = ""
            }

            // Compares the raw value, so a second "logout" in a row is also skipped.
            if (beforeRandParam != value) {
                beforeRandParam = value

                CommonUtil.setRandParam(baseActivity, inputValue) {

                    if (baseActivity.isNext) {
                        baseActivity.next()
                    }

                }
            }


        } else {

            // An empty value only clears the web view cache.
            // WebViewはUIスレッドでしか操作できない
            webView?.post { webView?.clearCache(true) }

        }
    }

    @JavascriptInterface
    fun pdfData(data:String) {


        // Writes the received data only to standard output.
        print(data)
    }

}
