/*
 * Opens the URL from the "url" extra either in an external browser or in the screen's WebView. The
 * hosts checked in onCreate are handed to the browser, and the activity finishes. Other URLs get
 * app_f=1 when their host ends in reservation.jp, then a rand_param from CommonUtil.getRandParam
 * when one is available, and are passed to CommonUtil.loadWebView. The back button steps through
 * WebView history before finishing.
 */
package jp.co.syrimex.reservation.view

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import jp.co.syrimex.reservation.R
import jp.co.syrimex.reservation.common.CommonUtil

class WebViewActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        setToolbar()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // ステータスバーの下までレイアウトする
            findViewById<View>(android.R.id.content).systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        mWebview = findViewById(R.id.webview)
        mBlindfolded = findViewById(R.id.blindfolded)
        initWebView()
        mWebview?.clearCache(true)

        val url: String? = intent.getStringExtra("url")
        isSkipCheck = intent.getBooleanExtra("isSkipCheck", false)
        val data = Uri.parse(url)
        // Because && binds tighter than ||, isSkipCheck only exempts the three brand hosts.
        // advance.reservation.jp always opens in the browser.
        if (!isSkipCheck && (data.host == "www.brand-site.example" || data.host == "www.brand-global.example" || data.host == "shop.brand-site.example") || data.host == "advance.reservation.jp") {
            // ブラウザで開く
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            finish()
        } else {
            // WebViewで開く

            var urlWithLog = url
            if (null != urlWithLog && !urlWithLog.contains("app_f")) {
                if (Uri.parse(urlWithLog).host?.endsWith("reservation.jp") == true) {
                    // 遷移先が reservation.jp ドメインの場合、「app_f=1」を付与する。
                    if (urlWithLog.contains("?")) {
                        urlWithLog =
                            "$urlWithLog&app_f=1"
                    } else {
                        urlWithLog =
                            "$urlWithLog?app_f=1"
                    }
                }
            }
            if (null != urlWithLog && !urlWithLog.contains("rand_param")) {
                val rand_param = CommonUtil.getRandParam(this)
                // When getRandParam returns null or empty, this branch is skipped and the final
                // loadWebView call loads the URL without it.
                if (rand_param.isNullOrEmpty() == false) {
                    var urlNext: String
                    if (urlWithLog.contains("?")) {
                        urlNext = urlWithLog + "&rand_param=" + rand_param
                    } else {
                        // GETパラメータを持っていないページの場合は "?" を追加する
                        urlNext = urlWithLog + "?rand_param=" + rand_param
                    }
                    CommonUtil.loadWebView(this, mWebview, urlNext)
                    // The return keeps the final loadWebView call from loading the page a second
                    // time.
                    return
                }
            }

            CommonUtil.loadWebView(this, mWebview, urlWithLog!!)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /** 前に戻る ボタン */
    fun onBack(view: View) {
        // Back moves through WebView history first and finishes only when there is no earlier
        // page.
        if (mWebview?.canGoBack() == true) {
            mWebview?.goBack()
        } else {
            finish()
        }
    }

    /** 次の画面へ */
    override fun next() {
    }
}
