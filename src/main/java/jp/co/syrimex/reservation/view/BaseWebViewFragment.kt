/*
 * Sets up a WebView held by subclasses so that related pages load with app-specific query
 * parameters, while some hosts, non-web schemes and popup windows are handed to other apps.
 * initWebView must run after mWebview is assigned; it applies settings, registers two JavaScript
 * bridges and installs a WebViewClient and a WebChromeClient. The client routes each navigation
 * through handleOverrideUrlLoading, covers the page with the blind view and a loading indicator
 * when a load starts, and on finish hides page chrome by script and reads cookies to sync the
 * stored fixed token and detect logout. On logout it reloads the page, and on unsubscribe it goes
 * to the top screen; both paths reset shared state through clearCache and CommonConst.
 */
package jp.co.syrimex.reservation.view

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import jp.co.syrimex.reservation.R
import jp.co.syrimex.reservation.api.CommonModel
import jp.co.syrimex.reservation.common.CommonConst
import jp.co.syrimex.reservation.common.CommonUtil
import kotlin.text.Regex
import kotlin.text.startsWith

/**
 * Fragment基底クラス（Webview）
 */
open class BaseWebViewFragment(): BaseFragment() {

    // 表示中のwebview保持
    var mWebview: WebView? = null
    // ページ読み込み後に削除する要素のクラス名
    val REMOVE_CLASS: ArrayList<String> = arrayListOf("sph-app-hide")

    // 目隠しview
    var mBlindfolded: View? = null
    // 登録ページ（cust_regist）への遷移フラグ
    var isRegist: Boolean = false
    // trueの場合、スーパーホテル関連URLも端末のブラウザではなくWebViewで表示する
    var isBaseSkipCheck: Boolean = false
    // Web側からのclose指定で強制的に戻る
    var isForceBack: Boolean = false

    /**
     * セットアップ
     */
    override fun setup() {}

    /**
     * WebView初期化
     */
    @JavascriptInterface
    fun initWebView() {
        // Subclasses must assign mWebview before calling this; with null the method returns at
        // once, so no settings, bridges or clients are installed.
        if (mWebview == null) {
            return
        }
        // Remote debugging follows the app's debuggable flag, so it is on only in debuggable
        // builds.
        WebView.setWebContentsDebuggingEnabled((requireContext().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)

        // オプション
        mWebview?.settings?.cacheMode = WebSettings.LOAD_NO_CACHE
        // JavaScript and DOM storage are needed because onPageFinished injects scripts and calls
        // the HtmlViewer bridge from page script.
        mWebview!!.settings.javaScriptEnabled = true
        mWebview!!.settings.setSupportMultipleWindows(false)
        mWebview!!.settings.allowFileAccess = true
        mWebview!!.settings.builtInZoomControls = false
        mWebview!!.settings.domStorageEnabled = true
        mWebview!!.settings.loadWithOverviewMode = true
        mWebview!!.settings.javaScriptCanOpenWindowsAutomatically = true
        mWebview!!.settings.setSupportZoom(false)
        // JavaScriptInterfaceを追加
        mWebview!!.addJavascriptInterface(FragmentJavaScriptInterface(this.baseActivity!!, mWebview), "HtmlViewer")
        // Two separate instances of the same bridge class are registered, reachable from page
        // script as window.HtmlViewer and window.PdfData.
        mWebview!!.addJavascriptInterface(FragmentJavaScriptInterface(this.baseActivity!!, mWebview), "PdfData")

        // URLハンドリング
        mWebview!!.webViewClient = object : WebViewClient() {
            // 遷移前に呼ばれる
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // Both overloads delegate here so routing is the same on every API level; a null
                // request becomes the string "null", which matches no prefix below.
                return handleOverrideUrlLoading(view, request?.url.toString())
            }

            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return handleOverrideUrlLoading(view, url)
            }

            // Returns true when the navigation was handled here (message, other app, native my
            // page, or a reload with added parameters) and false to let the WebView load the URL
            // as is. The first when runs before the login and parameter logic, so blocked and
            // external hosts never get parameters added.
            fun handleOverrideUrlLoading(
                view: WebView?,
                url: String?
            ): Boolean {
                // The first matching branch wins. Receipt URLs show a message instead of loading,
                // and the face recognition page and the listed hosts open through ACTION_VIEW.
                // With isBaseSkipCheck true the three listed hosts stay in the WebView, but the
                // reservation host always goes out.
                when {
                    // 領収書発行
                    url!=null && url.startsWith("https://www2.jtbbookandpay.com/FrontEnd/ReceiptIssueGet/ReceiptIssue") -> {
                        // 領収書発行はエラーメッセージを表示
                        baseActivity?.showMessage(getString(R.string.can_not_issue_receipts))
                        return true;
                    }
                    // 顔認証ページ
                    url!=null && url.startsWith("https://www.inn-group.example/topct/face-recognition.html") -> {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                        return true
                    }
                    // 予約サイト・スーパーホテル関連は端末のブラウザで開く
                    Uri.parse(url).host == "advance.reservation.jp" ||
                        (!isBaseSkipCheck && (Uri.parse(url).host == "www.inn-group.example" || Uri.parse(url).host == "www.inn-group-global.example" || Uri.parse(url).host == "inn-shop.example")) -> {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                        return true
                    }
                }

                if (url!=null && url.startsWith("https://advance.reservation.jp/inn-group/s_sp/rsv/cust_regist.aspx")) {
                    isRegist = true
                }

                when {
                    // アプリが取得したユーザー情報でログイン済みの場合
                    baseActivity?.isLogin() == true
                            && url!=null
                            && url.startsWith(String.format("https://booking.inn-group.example/%s/mypage/index", CommonUtil.getLanguageCode(requireContext()))) -> {
                        // マイページ
                        baseActivity?.showMyPage()
                        // The my-page prefix depends on the language code; if getLanguageCode
                        // returned ja, the prefix path would be /ja/mypage/index. Logged-in users
                        // get the native screen instead of the web page.
                        return true
                    }

                    // http/httpsの場合はWebViewで表示
                    (url!=null && url.startsWith("http:")) ||
                            (url!=null && url.startsWith("https:")) -> {
                        // 関連URL（ホストが関連ドメイン）にはapp_f、rand_paramを付与して読み直す
                        val host = Uri.parse(url).host ?: ""
                        // The host matches exactly or as a subdomain: advance.reservation.jp
                        // matches through the ".reservation.jp" suffix, while xreservation.jp does
                        // not because of the leading dot.
                        if (listOf("reservation.jp", "inn-group.example").any { host == it || host.endsWith(".$it") }) {
                            if (!url!!.contains("app_f")) {
                                var redirectUrl = url;
                                // "&" is used when a query already exists and "?" otherwise, so
                                // the result stays a valid query string.
                                if (url.contains("?")) {
                                    redirectUrl += "&app_f=1"
                                } else {
                                    redirectUrl += "?app_f=1"
                                }
                                CommonUtil.loadWebView(requireContext(), view, redirectUrl)
                                return true
                            } else {
                                // rand_param未付与の場合のみ、httpsでだけ付与する
                                if (!url.contains("rand_param") && url.startsWith("https:")) {
                                    val randParam = CommonUtil.getRandParam(requireContext())
                                    if (randParam != null && randParam.isNotEmpty()) {
                                        var redirectUrl = url
                                        if (url.contains("?")) {
                                            redirectUrl += "&rand_param=${randParam}"
                                        } else {
                                            redirectUrl += "?rand_param=${randParam}"
                                        }
                                        CommonUtil.loadWebView(requireContext(), view, redirectUrl)
                                        return true
                                    }
                                }
                            }
                        }

                        // Unrelated web hosts, and related URLs that already carry the needed
                        // parameters, load in this WebView.
                        return false
                    }

                    // http or httpsのスキーマでないものは端末のブラウザで開く
                    else -> {
                        //for tel, mailto or downloading etc...
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        // The original URL is also passed under BaseActivity.KEY_NEXT_URL. If no
                        // app can handle the scheme, the exception is swallowed, and the
                        // navigation still counts as handled so the WebView does not try to load
                        // it.
                        intent.putExtra(BaseActivity.KEY_NEXT_URL, url)
                        try {
                            startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            // 開けるアプリが無ければ何もしない
                        }
                        return true
                    }
                }
            }

            // Only calls super; HTTP errors get no extra handling here.
            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)

                // Repeats the host check from handleOverrideUrlLoading, so loads that do not pass
                // through it also open in another app. This branch does not stop the WebView's own
                // load and shows no blind or loading indicator.
                when {
                    // 「アプリ関連」「スーパーホテル」はWebviewで表示しない
                    Uri.parse(url).host == "advance.reservation.jp" ||
                            (!isBaseSkipCheck && (Uri.parse(url).host == "www.inn-group.example" || Uri.parse(url).host == "www.inn-group-global.example"  || Uri.parse(url).host == "inn-shop.example")) -> {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                    }
                    else -> {
                        // The blind view and loading indicator stay up until onPageFinished hides
                        // them, after its scripts have run.
                        if (mBlindfolded != null) {
                            // 目隠し
                            mBlindfolded!!.visibility = View.VISIBLE
                        }
                        // ローディング
                        baseActivity?.showLoading()
                    }
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // Login state is captured before the cookies are read, so it can be compared with
                // the appLogin cookie below.
                val loginFlag = baseActivity?.isLogin() == true
                super.onPageFinished(view, url)

                // 対象のクラスを削除（Web側でヘッダー、フッター、ナビゲーション消す）
                for (remClass: String in REMOVE_CLASS) {
                    // Uses the page's jQuery; on a page without jQuery the script fails in the
                    // page and nothing is removed. Results are only printed to standard output.
                    var js: String = "jQuery('.$remClass').remove();"
                    if (view != null) {
                        view.evaluateJavascript(js, ValueCallback<String> { s ->
                            System.out.print(s)
                        })
                    }
                }

                // All of these statements run as one script. If any element is missing, indexing
                // [0] throws and the later statements in this script are skipped, but the separate
                // scripts below still run.
                var js: String = "document.getElementsByClassName('h-sitelogo')[0].style.display='none';"
                js += "document.getElementsByClassName('h-relation')[0].style.display='none';"
                js += "document.getElementsByClassName('g-container')[0].style.paddingTop=0;"
                js += "document.getElementsByClassName('g-header')[0].style.height=0;"
                js += "document.getElementsByClassName('g-header')[0].style.paddingTop=0;"
                js += "document.getElementsByClassName('g-header')[0].style.paddingBottom=0;"
                // ヘッダーの画像リンク削除
                if (view != null) {
                    view.evaluateJavascript(js, ValueCallback<String> { s ->
                        System.out.print(s)
                    })
                }

                var js2:String = "document.getElementsByClassName('ui-header ui-bar-r ui-header-fixed slidedown')[0].style.display='none';"
                js2 += "document.getElementById('header').style.display='none';"
                if (view != null) {
                    view.evaluateJavascript(js2, ValueCallback<String> { s ->
                        System.out.print(s)
                    })
                }

                var js3:String = "document.getElementById('masthead').style.display='none';"
                if (view != null) {
                    view.evaluateJavascript(js3, ValueCallback<String> { s ->
                        System.out.print(s)
                    })
                }

                if (view != null) {
                    // Reads the first element named rand_param and passes its value to getValue on
                    // the HtmlViewer bridge.
                    view.loadUrl("javascript:window.HtmlViewer.getValue(document.getElementsByName('rand_param')[0].value);");
                }

                // Cookies
                var resetLoginFlag = -1
                // resetLoginFlag stays -1 when there is no appLogin cookie, so neither login
                // branch below fires. setCookieFlag records whether a non-empty fixedToken was
                // stored.
                var setCookieFlag = false
                try {
                    // Each "name=value" pair is split on "=". A value containing "=" gives more
                    // than two parts and is skipped; for example "fixedToken=abc=" splits into
                    // three parts. Any exception, including one from a missing cookie string, is
                    // swallowed, and the flags keep what was set before it.
                    val cookies = CookieManager.getInstance().getCookie(url).split(";")
                    for (cookieString in cookies) {
                        val cookieValue = cookieString.trim().split("=")
                        if (cookieValue.size == 2) {
                            if (cookieValue[0] == "fixedToken") {
                                if (cookieValue[1].length > 0) {
                                    CommonUtil.setFixedToken(requireContext(), cookieValue[1])
                                    // 更新した
                                    setCookieFlag = true
                                }
                            } else if (cookieValue[0] == "appLogin") {
                                // A non-numeric appLogin throws here, which ends the loop and
                                // leaves later cookies unread. The value "0" calls the
                                // one-argument setFixedToken.
                                resetLoginFlag = cookieValue[1].toInt()
                                if (cookieValue[1] == "0") {
                                    CommonUtil.setFixedToken(requireContext())
                                }
                            }
                        }
                    }
                } catch (e: Exception) {}


                // Logged in before this page and appLogin=0 means a logout. The token and rand
                // param are reset, cache and cookies cleared and shared data dropped; then the
                // common data is fetched again and the same URL reloaded. The early return leaves
                // the blind view and loading indicator up for that reload.
                if (loginFlag == true && resetLoginFlag == 0) {
                    // ログアウトした
                    CommonUtil.setFixedToken(requireContext())
                    // ランパラ更新
                    CommonUtil.setRandParam(baseActivity!!, "") {}
                    // キャッシュを消す
                    clearCache()
                    // 共通データを捨てる
                    CommonConst.setCommonData(null)
                    CommonConst.setMemberInfo(null)
                    // 共通データ更新後、URLを読み直す
                    CommonModel.instance.common(baseActivity!!) { data ->
                        if (data != null) {
                            CommonConst.setUseCache(data.useCache)
                            // 共通データを保持
                            CommonConst.setCommonData(data.data)
                        }

                        // The reload is posted to the view; a null url reloads an empty string.
                        view?.post { CommonUtil.loadWebView(requireContext(), view, url ?: "") }
                    }

                    // URLを読み直すので、ここで終了
                    return
                } else if (loginFlag == false && resetLoginFlag == 1) {
                    // 未ログイン状態でログインCookieを受け取った場合は何もしない（目隠しとローディングは消す）
                    mBlindfolded?.visibility = View.GONE
                    // Not logged in but appLogin=1: this only hides the blind view and loading
                    // indicator, and the unsubscribe check below is skipped.
                    baseActivity?.dismissLoading()
                    return
                } else {
                    if (loginFlag == false && setCookieFlag) {
                        // Not logged in but a new fixedToken was stored, so the common data is
                        // refreshed and the result ignored.
                        CommonModel.instance.common(baseActivity!!) {}
                    }
                }

                // 会員解除完了ページの場合は、ランパラの更新を行う
                try {
                    // The unsubscribe-complete page for the current language gets the same reset
                    // as logout, but ends on the top screen instead of reloading. isTop is set
                    // before toTop is called. Any exception here falls through to hiding the blind
                    // view.
                    if (url!=null && url.startsWith(String.format("https://booking.inn-group.example/%s/mypage/unsubscribe/complete", CommonUtil.getLanguageCode(requireContext())))) {
                        CommonUtil.setFixedToken(requireContext())
                        // ランパラ更新
                        CommonUtil.setRandParam(baseActivity!!, "") {}
                        // キャッシュを消す
                        clearCache()
                        // 共通データを捨てる
                        CommonConst.setCommonData(null)
                        CommonConst.setMemberInfo(null)
                        // 共通データ更新後、トップへ遷移
                        CommonModel.instance.common(baseActivity!!) { data ->
                            if (data != null) {
                                CommonConst.setUseCache(data.useCache)
                                // 共通データを保持
                                CommonConst.setCommonData(data.data)
                            }
                            baseActivity?.isTop = true
                            baseActivity?.toTop()
                        }
                        return
                    }
                } catch (e: Exception) {}

                // Reached only when no branch above returned early.
                if (mBlindfolded != null) {
                    // 目隠しoff
                    mBlindfolded!!.visibility = View.GONE
                }
                // ローディングoff
                baseActivity?.dismissLoading()
            }
        }

        mWebview!!.webChromeClient = object: WebChromeClient() {
            // 新規ウィンドウ要求時は子WebViewを作成して受け渡す
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                // The new WebView is added as a child of the requesting view and handed back
                // through WebViewTransport; sendToTarget completes the handoff. Its own client
                // sends every URL it would navigate to to another app and loads none itself.
                val newWebView = WebView(requireContext())
                view!!.addView(newWebView)
                (resultMsg!!.obj as WebView.WebViewTransport).webView = newWebView
                resultMsg.sendToTarget()
                newWebView.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(
                        view: WebView?,
                        request: WebResourceRequest?
                    ): Boolean {
                        // 新規ウィンドウのURLは端末のブラウザで開く
                        val intent = Intent(Intent.ACTION_VIEW, request?.url)
                        try {
                            startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            // 開けるアプリが無ければ何もしない
                        }
                        return true
                    }
                }
                return true
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                return super.onConsoleMessage(consoleMessage)
            }

            override fun onJsAlert(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult?
            ): Boolean {
                // Alerts prefixed "[WebView]" are commands and never shown. Only "[WebView]close"
                // acts: it sets isForceBack before back(). Every such alert is cancelled.
                if (message != null && message.startsWith("[WebView]") ) {
                    if (message.removePrefix("[WebView]") == "close") {
                        // Web側からのclose指定
                        isForceBack = true
                        back()
                    }
                    result?.cancel()
                } else {
                    // The greedy regex strips everything from a leading "[" to the last "]".
                    // "[info] hi" becomes " hi", which differs from the message, so the alert is
                    // cancelled; "hello" is unchanged and shown, and OK confirms it. A null or
                    // empty message is cancelled.
                    val regex = Regex("^\\[.*\\]")
                    val replace = message?.replace(regex, "")
                    if (replace != null && replace.isNotEmpty() && replace == message) {
                        // OK押下でresultを返す
                        baseActivity?.showMessage(message!!) {
                            result?.confirm()
                        }
                    } else {
                        result?.cancel()
                    }
                }
                return true
            }

            override fun onJsConfirm(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult?
            ): Boolean {
                // confirm
                baseActivity?.showConfirm(message, "OK", getString(R.string.cancel)) { isSelected ->
                    if (isSelected) {
                        // The JsResult is completed only in the dialog callback, so the page's
                        // confirm() waits for the user's choice.
                        result?.confirm()
                    } else {
                        result?.cancel()
                    }
                }
                return true
            }
        }

        // サードパーティcookie有効
        CookieManager.getInstance().setAcceptCookie(true)
        // Third-party cookies are allowed for this WebView only; flush writes the cookie state to
        // storage.
        CookieManager.getInstance().setAcceptThirdPartyCookies(mWebview, true)
        CookieManager.getInstance().flush()
    }

    /**
     * キャッシュ破棄
     */
    fun clearCache() {
        // キャッシュを消す
        mWebview?.clearCache(true)
        // Cookie消す
        CookieManager.getInstance().removeAllCookies(null)
        // Cookie保存
        CookieManager.getInstance().flush()
    }
}
