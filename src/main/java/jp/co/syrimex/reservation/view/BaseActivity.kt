/*
 * Base activity shared by the app's screens: it hosts the main WebView for the reservation and
 * brand sites, a second WebView for the QR lottery, the navigation drawer, the search dialog and
 * the face-image features. Page loads pass through a WebViewClient that sends listed hosts to an
 * external browser, appends app_f and rand_param to same-site URLs, watches mNextUrl and mEndUrl
 * to call the subclass's next(), and after each load compares login cookies with CommonConst data.
 * Alerts whose text starts with a bracketed tag act as commands from the page, and untagged alerts
 * become native dialogs. Message dialogs share the mDialog slot and the loading dialog the
 * mLoadingDialog slot, with UI work posted to the main looper. Subclasses call initWebView after
 * assigning mWebview, and setQrLoto and setToolbar after their layout is set.
 */
package jp.co.syrimex.reservation.view

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Base64
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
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
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.drametia.cyphysdk.APICallback
import com.drametia.cyphysdk.CyphyAccessManager
import com.drametia.cyphysdk.PhotoManager
import com.google.android.material.navigation.NavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.google.zxing.integration.android.IntentIntegrator
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import jp.co.syrimex.reservation.api.ApiError
import jp.co.syrimex.reservation.api.CommonModel
import jp.co.syrimex.reservation.api.CommonResult
import jp.co.syrimex.reservation.api.MemberInfoModel
import jp.co.syrimex.reservation.api.QrLotoModel
import jp.co.syrimex.reservation.api.QrLotoResult
import jp.co.syrimex.reservation.common.CommonConst
import jp.co.syrimex.reservation.common.CommonUtil
import jp.co.syrimex.reservation.common.ContextWrapper
import jp.co.syrimex.reservation.common.CyphySelectedFaceImageReceiver
import jp.co.syrimex.reservation.common.KeyValuePairAdapter
import jp.co.syrimex.reservation.common.SyriMexApplication
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import jp.co.syrimex.reservation.R

/**
 * Subclasses supply next(), which runs when the WebView reaches mNextUrl, reaches mEndUrl after
 * the registration page, or when cookies show a fresh web login; everything else here is shared
 * behaviour they call or inherit.
 */
abstract class BaseActivity : AppCompatActivity() {
    var mToolbar: Toolbar? = null
    var mDrawerLayout: DrawerLayout? = null
    var mHeaderView: View? = null
    var mLogoView: ImageView? = null
    var mMyPageView: ImageView? = null
    var mSearchDialog: AlertDialog? = null
    /**
     * Optional cover view, shown while a page loads and kept shown once isNext is set; every use
     * checks it for null first.
     */
    var mBlindfolded: View? = null
    var mLoadingDialog: AlertDialog? = null
    var mWebview: WebView? = null
    var mQrLotoWebView: WebView? = null
    /**
     * When true, showWebView, showMap and showInputNumber start a new MainActivity instead of
     * replacing the fragment in R.id.container.
     */
    var isStart = false
    /**
     * Set when a next or end URL is seen while isRandParam is on; onPageFinished then keeps
     * mBlindfolded visible instead of hiding it.
     */
    var isNext = false
    /**
     * Set once the main WebView or a loto popup navigates to the customer registration page; it
     * decides whether reaching mEndUrl calls next() or finish().
     */
    var isRegist = false
    /**
     * Chooses how a next or end URL is handled: true lets the page keep loading under the cover,
     * false cancels the load and calls next() at once.
     */
    var isRandParam = false
    /**
     * Set by toTop and passed to CommonModel.common from onResume when isInitTop asks for a data
     * refresh.
     */
    var isTop = false
    /**
     * Reset to false on every onResume; nothing else in this class reads it.
     */
    var isDomainDescClose = false

    var mRoomMin = 0    // 部屋数選択の最小値
    var mRoomMax = 0    // 部屋数選択の最大値
    var mPeopleMin = 0  // 人数選択の最小値（大人）
    var mPeopleMax = 4  // 人数選択の最大値
    var mNextUrl: String? = null // 次の遷移を検知する URL
    var mEndUrl: String? = null  // 終了を検知する URL
    var mDialog: AlertDialog? = null    // メッセージダイアログ
    var isSkipCheck : Boolean = false   // ドメイン判定で外部ブラウザに遷移するページも WebView で開く設定

    /**
     * Assigned in onCreate, so logClickEvent must not run before onCreate or the lateinit access
     * throws.
     */
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics

    companion object {
        /**
         * One instance per process, shared by every activity and created lazily by
         * getCyphyAccessManager.
         */
        private var cyphyAccessManager: CyphyAccessManager? = null
        var isInitTop = false   // 共通データを取得しなおす
        var isBackToTop = false // TOP 画面に戻る
        var isShowMyPage = false    // マイページに遷移
        /**
         * Cleared after the loto page sends its close command and closeQrLoto has finished.
         */
        var isShowQrLoto = false
        /**
         * Extra key attached to the ACTION_VIEW intents that hand non-http URLs to other apps.
         */
        val KEY_NEXT_URL = "key_next_url"
        val KEY_IS_WEBVIEW = "key_is_webview"
        val KEY_TICKETNO = "key_ticketno"

        /**
         * Double-checked locking: the unlocked null test skips the monitor once the instance
         * exists, and the second test inside synchronized stops two threads that both saw null
         * from building two instances. Only the context of the first call reaches the constructor;
         * later contexts are ignored. The host comes from the cyphy.host system property when it
         * is set, otherwise from the built-in default.
         */
        internal fun getCyphyAccessManager(context: Context) : CyphyAccessManager {
            if (cyphyAccessManager == null) {
                synchronized(this) {
                    if (cyphyAccessManager == null) {
                        cyphyAccessManager = CyphyAccessManager(System.getProperty("cyphy.host") ?: "face-gate.example", "YOUR_CYPHY_APP_ID", context)
                    }
                }
            }
            return cyphyAccessManager!!
        }
    }

    /**
     * Request code passed to requestPermissions in showQrRead; the grant result comes back through
     * the activity's permission callback with this same code, and subclasses may override it.
     */
    open val REQUEST_CAMERA_PERMISSION = 20000
    /**
     * Main-looper handler used by setBadge; the other methods build their own main-looper
     * handlers.
     */
    var mHandler: Handler? = Handler(Looper.getMainLooper())

    /**
     * CSS classes whose elements are removed with jQuery after every page load in the main
     * WebView.
     */
    val REMOVE_CLASS = arrayListOf(
        "sph-app-hide")

    /**
     * Client for popup windows opened from the loto page: it only records a visit to the
     * registration page in isRegist, and the default implementation returns false, so the popup
     * loads every URL itself.
     */
    inner class QrLotoPopupClient(private val activity: Activity) : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            if (url != null && url.startsWith("https://advance.reservation.example/inn/s_sp/rsv/cust_regist.aspx")) {
                isRegist = true
            }
            return super.shouldOverrideUrlLoading(view, url)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The API client reads the token through the current activity, and the first calls go out from onCreate.
        SyriMexApplication.setBaseActivity(this)
        // On API 25 and lower the activity's Resources are also updated in place with the stored
        // language, Japanese when none is stored; attachBaseContext already wraps the context on
        // every API level.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            var languageCode = CommonUtil.getLanguageCode(this)
            val locale = Locale(languageCode ?: "ja")
            var resources = getResources()
            var config = resources.getConfiguration()
            config.setLocale(locale)
            resources.updateConfiguration(config, resources.getDisplayMetrics())
        }
        mFirebaseAnalytics = Firebase.analytics
    }

    /**
     * Prepares the lottery WebView: JavaScript on, wide viewport, an empty document replacing any
     * earlier page, and hidden until showQrLoto makes it visible. It must run after the layout
     * holding R.id.qrLotoWebView is set, otherwise findViewById returns null and every later use
     * of mQrLotoWebView does nothing.
     */
    fun setQrLoto() {
        mQrLotoWebView = findViewById<WebView>(R.id.qrLotoWebView)

        mQrLotoWebView?.getSettings()?.setJavaScriptEnabled(true)
        mQrLotoWebView?.getSettings()?.setLoadWithOverviewMode(true)
        mQrLotoWebView?.getSettings()?.setUseWideViewPort(true)
        mQrLotoWebView?.loadDataWithBaseURL(null, "", "text/html", "UTF-8", null)
        mQrLotoWebView?.setBackgroundColor(ContextCompat.getColor(this, R.color.loto_background));
        mQrLotoWebView?.setVisibility(View.GONE)

        mQrLotoWebView?.setWebChromeClient(object : WebChromeClient() {
            // Handles window.open from the loto page by creating a child WebView inside the
            // calling view and handing it back through the WebViewTransport in resultMsg;
            // sendToTarget completes that handshake, the popup then uses QrLotoPopupClient, and
            // returning true tells WebView a window was created.
            override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                val newWebView = WebView(this@BaseActivity)
                view!!.addView(newWebView)
                val transport = resultMsg!!.obj as WebView.WebViewTransport
                transport.webView = newWebView
                resultMsg.sendToTarget()
                newWebView.webViewClient = QrLotoPopupClient(this@BaseActivity)
                return true
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                return super.onConsoleMessage(consoleMessage)
            }

            // Alerts form a command channel: "[loto]start" runs startQrLoto, "[loto]close" runs
            // closeQrLoto and then clears isShowQrLoto, and "[loto]sdgs_link" opens a fixed page
            // in a browser. Every [loto] alert is cancelled without a dialog, and returning true
            // keeps WebView from showing its own alert UI.
            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                if (message != null && message.startsWith("[loto]")) {
                    var msg = message.removePrefix("[loto]")
                    when (msg) {
                        "start" -> {
                            this@BaseActivity.startQrLoto()
                        }
                        "close" -> {
                            this@BaseActivity.closeQrLoto { BaseActivity.isShowQrLoto = false }
                        }
                        "sdgs_link" -> {
                            val intent = Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://www.inn-brand.example/sdgs/")
                            )
                            startActivity(intent)
                        }
                    }
                    result?.cancel()
                } else {
                    // The regex strips one leading bracketed tag, greedily up to the last closing
                    // bracket on the line. Only a non-empty message with no tag is shown: "hello"
                    // is shown and confirmed on OK, while "[x]hello" becomes "hello", differs from
                    // the message and is cancelled silently; an empty message is cancelled too.
                    val untaggedMessage = message?.replace(Regex("^\\[.*\\]"), "")
                    if (untaggedMessage != null && untaggedMessage.length > 0 && untaggedMessage == message){
                        showMessage(message) { result?.confirm() }
                    } else {
                        result?.cancel()
                    }
                }
                return true
            }

            // confirm() in the page maps to showConfirm: OK confirms and the cancel button cancels
            // the JsResult, so the page's confirm() returns true or false accordingly.
            override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                showConfirm(message, "OK", getString(R.string.cancel)) { isOk ->
                    if ( isOk ) {
                        result?.confirm()
                    } else {
                        result?.cancel()
                    }
                }
                return true
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // 終了中はdismissLoadingが何もしないので、ここで直接閉じる
        mLoadingDialog?.dismiss()
        mLoadingDialog = null
    }

    override fun onResume() {
        super.onResume()
        // Re-registers this activity with the application, so API calls made from now on go
        // through the activity in front (see the note in onCreate).
        SyriMexApplication.setBaseActivity(this)

        isDomainDescClose = false

        // isBackToTop is shared by all activities: each one that resumes while it is set calls
        // toTop, which finishes it, so the back stack unwinds until MainActivity showing
        // StartFragment reloads instead. When that flag is off, isInitTop asks for common data to
        // be fetched again.
        if ( BaseActivity.isBackToTop ) {
            this.toTop()
        } else if ( BaseActivity.isInitTop ) {
            CommonModel.instance.common(this, this.isTop) { }
        }

        // Header items depend on the login state, which may have changed while this activity was
        // paused.
        this.setHeader()
    }

    @JavascriptInterface
    fun initWebView() {
        mWebview?.apply {
            settings.cacheMode = WebSettings.LOAD_NO_CACHE
            settings.javaScriptEnabled = true
            settings.setSupportMultipleWindows(false)
            settings.allowFileAccess = true
            settings.builtInZoomControls = false
            settings.domStorageEnabled = true
            settings.loadWithOverviewMode = true
            settings.javaScriptCanOpenWindowsAutomatically = true
            settings.setSupportZoom(false)
            addJavascriptInterface(JavaScriptInterface(this@BaseActivity, mWebview), "HtmlViewer")
            addJavascriptInterface(JavaScriptInterface(this@BaseActivity, mWebview), "PdfData")

            // Both shouldOverrideUrlLoading overloads route to handleOverrideUrlLoading, so
            // WebView versions that call either one apply the same rules. Returning true stops the
            // WebView from loading the URL; returning false lets it load.
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    return handleOverrideUrlLoading(view, request?.url.toString())
                }

                @Suppress("DEPRECATION")
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    return handleOverrideUrlLoading(view, url)
                }

                // Rules run in order and the first one that returns decides: refuse receipt
                // issuing, open the face-recognition explainer externally, send listed hosts to an
                // external browser, record the registration page, handle mNextUrl, mEndUrl and the
                // my-page URL, tag same-site http(s) URLs with app_f and rand_param, and hand
                // every other scheme to another app.
                fun handleOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    // リレーションの領収書発行を拒否
                    val receiptIssueDomain = "https://www2.jtbbookandpay.com/FrontEnd/ReceiptIssueGet/ReceiptIssue"
                    // Receipt issuing is refused: the user sees the can_not_issue_receipts message
                    // and the WebView stays on the current page.
                    if (url != null && url.startsWith(receiptIssueDomain)) {
                        this@BaseActivity.showMessage(getString(R.string.can_not_issue_receipts))
                        return true
                    }

                    // 顔認証の説明ページは外部ブラウザで開く
                    val faceCheckDomain = "https://www.inn-brand.example/topct/face-recognition.html"
                    // This is a prefix match, so the same page with a query or a fragment also
                    // opens in the browser.
                    if (url != null && url.startsWith(faceCheckDomain)) {
                        var intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                        return true
                    }

                    // The first host always goes to an external browser; the other three go there
                    // only while isSkipCheck is false, so pages opened with the skip setting keep
                    // those hosts inside the WebView.
                    val domain = Uri.parse(url)
                    if (domain?.host == "advance.reservation.example" || ( !isSkipCheck && ( domain?.host == "www.inn-brand.example" || domain?.host == "www.inn-brand-global.example" || domain?.host == "inn-store.example" ) ) ) {
                        var intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)

                        return true;
                    }

                    // Matching the registration page here makes a later arrival at mEndUrl count
                    // as the end of a sign-up, so next() runs instead of finish().
                    if (url != null && url.startsWith("https://advance.reservation.example/inn/s_sp/rsv/cust_regist.aspx")) {
                        isRegist = true
                    }

                    // Prefix match against mNextUrl. With isRandParam the cover is shown and the
                    // method falls through, so the URL still goes through the http(s) rules below
                    // and loads; without it the load is cancelled and next() takes over.
                    if (mNextUrl != null && url != null && url.startsWith(mNextUrl!!)) {
                        if (isRandParam) {
                            isNext = true
                            if (mBlindfolded != null) {
                                mBlindfolded!!.visibility = View.VISIBLE
                            }
                        } else {
                            this@BaseActivity.next()
                            return true
                        }
                    } else if (mEndUrl != null && url != null && url.startsWith(mEndUrl!!)) {
                        if (isRegist) {
                            if (isRandParam) {
                                isNext = true
                                if (mBlindfolded != null) {
                                    mBlindfolded!!.visibility = View.VISIBLE
                                }
                            } else {
                                this@BaseActivity.next()
                                return true
                            }
                        } else {
                            finish()
                        }
                    } else if ( isLogin() && url != null && url.startsWith(String.format("https://go-inn.reservation.example/%s/mypage/index", CommonUtil.getLanguageCode(this@BaseActivity)))) {
                        showMyPage()
                        return true
                    }

                    // Only http and https URLs enter this block; every other scheme goes to the
                    // intent below.
                    if (url != null && url.startsWith("http:") || url != null && url.startsWith("https:")) {
                        val host = Uri.parse(url).host ?: ""
                        // The host must equal one of the two base domains or end with a dot
                        // followed by one of them: www plus a base domain matches, while a host
                        // that ends with the same letters without that dot does not.
                        if (listOf("reservation.example", "inn-brand.example").any { host == it || host.endsWith(".$it") }) {
                            var forwardUrl = url
                                ?: ""
                            // First pass adds the app_f marker: a URL with no query gets
                            // "?app_f=1", one with a query such as "?a=1" gets "&app_f=1". The
                            // load is cancelled and CommonUtil.loadWebView loads the rewritten URL
                            // instead. The test is a plain substring search, so any occurrence of
                            // "app_f" in the URL counts as already present.
                            if (!forwardUrl.contains("app_f")) {
                                if (forwardUrl.contains("?")) {
                                    forwardUrl += "&app_f=1";
                                } else {
                                    forwardUrl += "?app_f=1";
                                }

                                CommonUtil.loadWebView(this@BaseActivity, view, forwardUrl)
                                return true;
                            } else if (!forwardUrl.contains("rand_param") && forwardUrl.startsWith("https:")) {
                                val randParam = CommonUtil.getRandParam(this@BaseActivity)
                                if (randParam != null && randParam.isNotEmpty()) {
                                    if (forwardUrl.contains("?")) {
                                        forwardUrl += "&rand_param=" + randParam
                                    } else {
                                        forwardUrl += "?rand_param=" + randParam
                                    }

                                    CommonUtil.loadWebView(this@BaseActivity, view, forwardUrl)
                                    return true;
                                }
                            }
                        }
                        // Same-site URLs that need no rewrite, and http(s) URLs of other sites,
                        // load normally in the WebView.
                        return false;
                    }
                    // Other schemes are offered to other apps through ACTION_VIEW; when no app can
                    // handle one, the exception is swallowed and the load is still cancelled, so
                    // the WebView never tries the scheme itself.
                    var intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    intent.putExtra(KEY_NEXT_URL, url)
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        // 開けるアプリが無ければ何もしない
                    }
                    return true;
                }

                override fun onReceivedHttpError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    errorResponse: WebResourceResponse?
                ) {
                    super.onReceivedHttpError(view, request, errorResponse)
                }

                // Loads that do not pass through shouldOverrideUrlLoading, such as loadUrl calls,
                // get the same external-host routing here; on a match the browser is opened and
                // neither the cover nor the loading dialog is shown.
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)

                    val domain = Uri.parse(url)
                    if (domain?.host == "advance.reservation.example" || ( !isSkipCheck && ( domain?.host == "www.inn-brand.example" || domain?.host == "www.inn-brand-global.example" || domain?.host == "inn-store.example" ) ) ) {
                        var intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)

                        return;
                    }

                    // The cover and the loading dialog stay up until onPageFinished hides them.
                    if ( mBlindfolded != null  ) {
                        mBlindfolded?.visibility = View.VISIBLE
                    }
                    showLoading()
                }

                // After each load: removes REMOVE_CLASS elements and site headers, passes the
                // page's rand_param field to the HtmlViewer bridge, reads the fixedToken and
                // appLogin cookies, fills the face-image block on the registration page, and
                // compares the web login state with the app's. Some comparison results refetch
                // common data or call next() and return before the cover and loading dialog are
                // handled at the end.
                override fun onPageFinished(view: WebView?, url: String?) {
                    // 遷移前に isLogin を呼ぶ
                    var loginFlag = isLogin()
                    super.onPageFinished(view, url)
                    // Each script runs in the page independently; its result is only printed to
                    // stdout.
                    for (v in REMOVE_CLASS) {
                        var selector = "jQuery('."+v+"').remove();"
                        view?.evaluateJavascript(selector, ValueCallback { s -> System.out.print(s) })
                    }
                    // Each statement indexes the first matching element; on a page that lacks one,
                    // that statement throws inside the page and the rest of the same script string
                    // is skipped, while the separate scripts that follow still run.
                    view?.evaluateJavascript("document.getElementsByClassName('h-sitelogo')[0].style.display='none';document.getElementsByClassName('h-relation')[0].style.display='none';document.getElementsByClassName('g-container')[0].style.paddingTop=0;document.getElementsByClassName('g-header')[0].style.height=0;document.getElementsByClassName('g-header')[0].style.paddingTop=0;document.getElementsByClassName('g-header')[0].style.paddingBottom=0;", ValueCallback { s -> System.out.print(s) })
                    view?.evaluateJavascript("document.getElementsByClassName('ui-header ui-bar-r ui-header-fixed slidedown')[0].style.display='none';document.getElementById('header').style.display='none';", ValueCallback { s -> System.out.print(s) })
                    view?.evaluateJavascript("document.getElementById('masthead').style.display='none';", ValueCallback { s -> System.out.print(s) })
                    var cookie = ""
                    var isFix = false
                    var isAppLogin = -1
                    // A javascript: URL hands the value of the page's first rand_param field to
                    // the HtmlViewer bridge; on a page without that field the expression throws
                    // and nothing is passed.
                    view?.loadUrl("javascript:window.HtmlViewer.getValue(document.getElementsByName('rand_param')[0].value);")

                    // LoginActivity additionally hides two page sections by id.
                    if ( this@BaseActivity is LoginActivity ) {
                        view?.evaluateJavascript("jQuery('#PageTitle_Panel1').hide();", ValueCallback {  })
                        view?.evaluateJavascript("jQuery('#DivCustRegistSH').hide();", ValueCallback {  })
                    }
                    // Cookie を確認して Token を設定
                    val cookieManager = CookieManager.getInstance()
                    try {
                        cookie = cookieManager.getCookie(url)
                        // Cookies arrive as "name=value; name=value". Only pairs that split into
                        // exactly two parts are read, so a value that itself contains "=" is
                        // skipped. A non-empty fixedToken is stored and sets isFix; appLogin is
                        // parsed as an Int, and "0" also clears the stored token. Any exception,
                        // such as a non-numeric appLogin, ends the scan with the flags as set so
                        // far.
                        cookie.split(";").forEach {
                            var keyValue = it.trim().split("=")
                            if (keyValue.size == 2) {
                                if (keyValue[0] == "fixedToken" && keyValue[1].isNotEmpty()) {
                                    isFix = true
                                    CommonUtil.setFixedToken(
                                        this@BaseActivity,
                                        keyValue[1]
                                    )
                                } else if (keyValue[0] == "appLogin") {
                                    isAppLogin = keyValue[1].toInt()
                                    if (keyValue[1] == "0") {
                                        // ログイン解除状態の場合、クリア
                                        CommonUtil.setFixedToken(
                                            this@BaseActivity
                                        )
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                    }

                    // On the customer registration page the face-image block is filled from the
                    // image currently registered on the device.
                    if ( url != null && url.startsWith("https://advance.reservation.example/inn/s_sp/rsv/cust_regist.aspx") ) {
                        this@BaseActivity.setRegistFaceImageView(view, false)
                    }

                    // Example: the app believed it was logged in, but the cookie says appLogin=0,
                    // so the web side has logged out; the token, rand_param, WebView cache, all
                    // cookies and the cached common and member data are cleared before common data
                    // is fetched again and the header redrawn.
                    if ( loginFlag && isAppLogin == 0 ) {
                        // Web 側でログアウトされたので共通データを再取得
                        CommonUtil.setFixedToken(this@BaseActivity)
                        CommonUtil.setRandParam(this@BaseActivity, "") { }
                        this@BaseActivity.clearCache()
                        CommonConst.commonData = null
                        CommonConst.memberInfo = null
                        CommonModel.instance.common(this@BaseActivity) { this@BaseActivity.setHeader() }
                        return
                    } else if ( !loginFlag && isAppLogin == 1 ) {
                        // Web 側でログインされたので次へ
                        this@BaseActivity.dismissLoading()
                        this@BaseActivity.next()
                        return
                    } else if ( !loginFlag && isFix ) {
                        // Web 側でログインされたので共通データを再取得
                        CommonModel.instance.common(this@BaseActivity) { }
                    }

                    // After the unsubscribe-complete page for the current language, the same full
                    // reset as a web logout runs.
                    if ( url != null && url.startsWith(String.format("https://go-inn.reservation.example/%s/mypage/unsubscribe/complete", CommonUtil.getLanguageCode(this@BaseActivity)) )) {
                        // 退会後、再度、共通データを再取得
                        CommonUtil.setFixedToken(this@BaseActivity)
                        CommonUtil.setRandParam(this@BaseActivity, "") { }
                        this@BaseActivity.clearCache()
                        CommonConst.commonData = null
                        CommonConst.memberInfo = null
                        CommonModel.instance.common(this@BaseActivity) { this@BaseActivity.setHeader() }
                        return
                    }

                    // The cover stays while a transition is pending (isNext) and is hidden
                    // otherwise, now that the page is ready.
                    if (mBlindfolded != null) {
                        if (isNext) {
                            mBlindfolded?.visibility = View.VISIBLE
                        } else {
                            mBlindfolded?.visibility = View.GONE
                        }
                    }
                    this@BaseActivity.dismissLoading()
                }
            }

            // Popups from the main WebView open in a child WebView with a plain WebViewClient, so
            // they load without any of the routing rules above.
            webChromeClient = object : WebChromeClient() {
                override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                    val newWebView = WebView(this@BaseActivity)
                    view!!.addView(newWebView)
                    val transport = resultMsg!!.obj as WebView.WebViewTransport
                    transport.webView = newWebView
                    resultMsg.sendToTarget()

                    val webClient = object : WebViewClient() {}

                    newWebView.webViewClient = webClient

                    return true
                }

                override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                    return super.onConsoleMessage(consoleMessage)
                }

                // The face-image commands are cancelled without a dialog:
                // "[FaceImage_RsvSameCheck]flag,targetId" shows or clears the image for one field
                // (flag "0" means no image), "[FaceImage_NotRsvSameCheck]flag" toggles the update
                // link, "[FaceImage_Camera]targetId" picks a new image, "[FaceImage_Del]targetId"
                // unregisters it, and "[FaceImage_Reg]" registers the image with booking data.
                // Camera and Reg are refused below API 26.
                override fun onJsAlert(
                    view: WebView?,
                    url: String?,
                    message: String?,
                    result: JsResult?
                ): Boolean {
                    if (message != null && message.startsWith("[FaceImage_RsvSameCheck]")) {
                        var msg = message.removePrefix("[FaceImage_RsvSameCheck]")
                        // Example: "[FaceImage_RsvSameCheck]1,guest_1_btn" gives isExist true and
                        // the target "guest_1_btn"; a message without exactly one comma is
                        // ignored.
                        var vals = msg.split(",")
                        if (vals.size == 2) {
                            var isExist = (vals[0] != "0")
                            this@BaseActivity.setFaceImageView(view, isExist, vals[1])
                        }
                        result?.cancel()
                    } else if (message != null && message.startsWith("[FaceImage_NotRsvSameCheck]")) {
                        var msg = message.removePrefix("[FaceImage_NotRsvSameCheck]")
                        var vals = msg.split(",")
                        // split always yields at least one element, so only the first value
                        // counts: "1" hides the register link and shows the disabled marker,
                        // anything else does the reverse.
                        if (vals.size > 0) {
                            this@BaseActivity.setFaceImageUpdateButton(view, (vals[0] == "1"))
                        }
                        result?.cancel()
                    } else if (message != null && message.startsWith("[FaceImage_Camera]")) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            result?.cancel()
                            return true
                        }

                        var msg = message.removePrefix("[FaceImage_Camera]")
                        // After the face picker reports a selected image, the same field is
                        // refreshed as if the check had found an image.
                        this@BaseActivity.selectFaceImage {
                            this@BaseActivity.setFaceImageView(view, true, msg)
                        }
                        result?.cancel()
                    } else if (message != null && message.startsWith("[FaceImage_Del]")) {
                        var msg = message.removePrefix("[FaceImage_Del]")
                        // On success the field is cleared; on failure the delete_failure text is
                        // shown.
                        this@BaseActivity.unregisterFace { error ->
                            if (error != null) {
                                this@BaseActivity.showMessage(error)
                            } else {
                                this@BaseActivity.setFaceImageView(view, false, msg)
                            }
                        }
                        result?.cancel()
                    } else if (message != null && message.startsWith("[FaceImage_Reg]")) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            result?.cancel()
                            return true
                        }

                        var msg = message.removePrefix("[FaceImage_Reg]")
                        // Registration suspends until both SDK calls answer, so it runs in a
                        // main-thread coroutine while the alert is cancelled right away. The
                        // payload must be exactly five comma-separated values, in order name,
                        // number, hotel, telno, mobile; any other count, including one caused by a
                        // comma inside a value, does nothing.
                        MainScope().launch(Dispatchers.Main) {
                            val vals = msg.split(",")
                            if (vals.size == 5) {
                                val error = this@BaseActivity.registerFaceImage(vals[0], vals[1], vals[2], vals[3], vals[4])
                                if (error != null) {
                                    this@BaseActivity.showMessage(error)
                                }
                            }
                        }

                        result?.cancel()
                    } else if (message != null && message.startsWith("[WebView]")) {
                        // "[WebView]close" finishes the activity; other [WebView] commands are
                        // ignored.
                        when (message.removePrefix("[WebView]")) {
                            "close" -> {
                                finish()
                            }
                        }
                    } else {
                        // Same untagged-message rule as the loto client: only a message with no
                        // leading bracketed tag and non-empty text is shown.
                        val untaggedMessage = message?.replace(Regex("^\\[.*\\]"), "")
                        if (untaggedMessage != null && untaggedMessage.length > 0 && untaggedMessage == message){
                            this@BaseActivity.showMessage(message) { result?.confirm() }
                        } else {
                            result?.cancel()
                        }
                    }
                    return true
                }

                override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                    showConfirm(message, "OK", getString(R.string.cancel)) { isOk ->
                        if ( isOk ) {
                            result?.confirm()
                        } else {
                            result?.cancel()
                        }
                    }
                    return true
                }
            }

            // Third-party cookies are enabled for mWebview only; flush writes the cookie store to
            // persistent storage.
            CookieManager.getInstance().setAcceptCookie(true);
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebview, true);
            CookieManager.getInstance().flush()
        }
    }

    /**
     * Posting to the main looper lets this be called from any thread, since evaluateJavascript
     * must run on the UI thread. isCheck true shows the disabled marker in place of the register
     * link; false reverses it.
     */
    fun setFaceImageUpdateButton(view: WebView?, isCheck: Boolean) {
        var handler = Handler(Looper.getMainLooper())
        handler.post(
            Runnable {
                if (isCheck) {
                    view?.evaluateJavascript("jQuery('#HLinkRegFaceKey').hide();", ValueCallback {  })
                    view?.evaluateJavascript("jQuery('#HDisableedFaceKey').css('display', '');", ValueCallback {  })
                } else {
                    view?.evaluateJavascript("jQuery('#HLinkRegFaceKey').css('display', '');", ValueCallback {  })
                    view?.evaluateJavascript("jQuery('#HDisableedFaceKey').hide();", ValueCallback {  })
                }
            }
        )
    }

    /**
     * Updates one field's face-image block. targetName is targetId up to its last underscore, so
     * "guest_1_btn" addresses "guest_1_imgFace" and "guest_1_hidImgFace", while the spans and
     * checkboxes are found in the closest table cell around targetId. The two page-wide ids use
     * setRegistFaceImageView instead, and a targetId with no underscore makes substring throw,
     * which the catch turns into the same page-wide update.
     */
    fun setFaceImageView(view: WebView?, isSameCheck: Boolean, targetId: String, isCheckUseProfile: Boolean = false) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        if (targetId == "faceKeyButton" || targetId == "faceKeyDelButtonMem" ) {
            this@BaseActivity.setRegistFaceImageView(view, isCheckUseProfile)
            return
        }
        var handler = Handler(Looper.getMainLooper())
        handler.post(
            Runnable {
                try {
                    val targetName = targetId.substring(0, targetId.lastIndexOf('_'))
                    // With isSameCheck and an image on the device, the image is shown as a JPEG
                    // data URI and the hidden field set to "1"; with no image, the no-face span
                    // shows and the hidden field is emptied. isCheckUseProfile chooses which of
                    // the two checkbox groups is visible.
                    if (isSameCheck) {
                        var facePict = this@BaseActivity.getFaceImageBase64()
                        if (facePict != null) {
                            view?.evaluateJavascript(
                                "jQuery('#" + targetId + "').closest('td').find('.spanFaceKey').css('display', '');",
                                ValueCallback { });
                            view?.evaluateJavascript(
                                "jQuery('#" + targetId + "').closest('td').find('.spanNoFaceKey').hide();",
                                ValueCallback { });
                            view?.evaluateJavascript(
                                "jQuery('#" + targetName + "_imgFace').attr('src', '" + facePict + "');",
                                ValueCallback { });
                            view?.evaluateJavascript(
                                "jQuery('#" + targetName + "_imgFace').css('height', 'auto');",
                                ValueCallback { }
                            );
                            view?.evaluateJavascript(
                                "jQuery('#" + targetName + "_hidImgFace').val('1');",
                                ValueCallback { });

                            view?.evaluateJavascript(
                                "jQuery('#" + targetId + "').closest('td').find('.HLinkRegFaceKey').css('display', '');",
                                ValueCallback { });
                            view?.evaluateJavascript(
                                "jQuery('#" + targetId + "').closest('td').find('.HDisableedFaceKey').hide();",
                                ValueCallback { });

                            if (isCheckUseProfile) {
                                view?.evaluateJavascript(
                                    "jQuery('#" + targetId + "').closest('td').find('.chkFaceProfile').css('display', '');",
                                    ValueCallback { });
                                view?.evaluateJavascript(
                                    "jQuery('#" + targetId + "').closest('td').find('.chkFaceNoRsv').hide();",
                                    ValueCallback { });
                            } else {
                                view?.evaluateJavascript(
                                    "jQuery('#" + targetId + "').closest('td').find('.chkFaceNoRsv').css('display', '');",
                                    ValueCallback { });
                                view?.evaluateJavascript(
                                    "jQuery('#" + targetId + "').closest('td').find('.chkFaceProfile').hide();",
                                    ValueCallback { });
                            }
                        } else {
                            view?.evaluateJavascript(
                                "jQuery('#" + targetId + "').closest('td').find('.spanNoFaceKey').css('display', '');",
                                ValueCallback { });
                            view?.evaluateJavascript(
                                "jQuery('#" + targetId + "').closest('td').find('.spanFaceKey').hide();",
                                ValueCallback { });
                            view?.evaluateJavascript(
                                "jQuery('#" + targetName + "_hidImgFace').val('');",
                                ValueCallback { });
                        }
                    } else {
                        // isSameCheck false hides both spans and empties the hidden field, leaving
                        // the block blank.
                        view?.evaluateJavascript(
                            "jQuery('#" + targetId + "').closest('td').find('.spanNoFaceKey').hide();",
                            ValueCallback { });
                        view?.evaluateJavascript(
                            "jQuery('#" + targetId + "').closest('td').find('.spanFaceKey').hide();",
                            ValueCallback { });
                        view?.evaluateJavascript(
                            "jQuery('#" + targetName + "_hidImgFace').val('');",
                            ValueCallback { });
                    }
                } catch ( e: Exception ) {
                    this@BaseActivity.setRegistFaceImageView(view, isCheckUseProfile)
                }
            }
        );
    }

    /**
     * Page-wide version for the registration and member pages: it acts on classes and the fixed
     * ids imgFace and hidImgFace rather than one table cell. Below API 26 it does nothing, and any
     * exception inside the posted block is swallowed.
     */
    fun setRegistFaceImageView(view: WebView?, isCheckUseProfile: Boolean = false) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        var handler = Handler(Looper.getMainLooper())
        handler.post(
            Runnable {
                try {
                    var facePict = this.getFaceImageBase64()
                    if ( facePict != null ) {
                        view?.evaluateJavascript("jQuery('.spanFaceKey').css('display', '');", ValueCallback {  })
                        view?.evaluateJavascript("jQuery('.spanNoFaceKey').hide();", ValueCallback {  })
                        view?.evaluateJavascript("jQuery('#imgFace').attr('src', '" + facePict + "');", ValueCallback {  });
                        view?.evaluateJavascript("jQuery('#imgFace').css('height', 'auto');", ValueCallback {  });
                        view?.evaluateJavascript("jQuery('#hidImgFace').val('1');", ValueCallback {  });
                        if (isCheckUseProfile) {
                            view?.evaluateJavascript("jQuery('.chkFaceProfile').css('display', '');", ValueCallback {  })
                        } else {
                            view?.evaluateJavascript("jQuery('.chkFaceProfile').hide();", ValueCallback {  })
                        }
                    } else {
                        view?.evaluateJavascript("jQuery('.spanNoFaceKey').css('display', '');", ValueCallback {  })
                        view?.evaluateJavascript("jQuery('.spanFaceKey').hide();", ValueCallback {  })
                        view?.evaluateJavascript("jQuery('#hidImgFace').val('');", ValueCallback {  })
                    }
                } catch (e: Exception) {
                }
            }
        )
    }

    /**
     * Besides the WebView cache, every cookie is removed, including the fixedToken and appLogin
     * cookies that onPageFinished reads.
     */
    fun clearCache() {
        // WebView のキャッシュ削除
        mWebview?.clearCache(true);

        // 端末の CookieStore 削除
        val cookieManager = CookieManager.getInstance()
        cookieManager.removeAllCookies(null)
        cookieManager.flush()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
    }

    /**
     * ローカルで保持している言語毎に表示文言を切り替える
     * null なら日本語
     */
    override fun attachBaseContext(newBase: Context) {
        // Runs before onCreate on every API level, so the activity's resources already use the
        // stored language; no stored code means Japanese.
        var languageCode = CommonUtil.getLanguageCode(newBase)
        val locale = Locale(languageCode ?: "ja")
        val newContext = ContextWrapper.wrap(newBase, locale)
        super.attachBaseContext(newContext)
    }

    /**
     * ナビゲーションドロワーにデータをセット
     */
    fun initNavigationDrawerData() {
        // Returns quietly on layouts without R.id.nav_view. Each call removes the old header and
        // inflates a new one, so mHeaderView always points at the header now shown.
        var vVieww = findViewById<NavigationView>(R.id.nav_view)
        if ( vVieww == null ) {
            return
        }

        vVieww.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent))
        vVieww.removeAllViews()
        mHeaderView = LayoutInflater.from(this).inflate(R.layout.nav_header_base_with_header, null)
        mHeaderView!!.findViewById<View>(R.id.close_filter).visibility = View.VISIBLE
        (mHeaderView?.findViewById<TextView>(R.id.title))?.let {
            // Appends a fixed version label to whatever title text the layout provides.
            it.text = (it.text ?: "").toString() + "（ver 3.5.3）"
        }
        (mHeaderView?.findViewById<AppCompatSpinner>(R.id.language))?.let {
            it.onItemSelectedListener = object :
                AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Position 1 switches to Japanese and 2 to English; position 0, which the
                    // spinner reports on its initial layout, changes nothing.
                    when (position) {
                        1 -> {
                            onChangeLanguage("ja")
                        }
                        2 -> {
                            onChangeLanguage("en")
                        }
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        }

        (mHeaderView?.findViewById<LinearLayout>(R.id.corporation))?.visibility = View.VISIBLE

        vVieww.addView(mHeaderView)

        // A freshly inflated header starts in the layout's default state, so it is brought in line
        // with the current login state.
        setHeader()
    }

    /**
     * Posted to the main looper so it can be called from API callbacks. Logged in: the item reads
     * My Page and the logout, withdraw and sub-menu rows show; logged out: it reads Login and
     * those rows hide. With no mHeaderView built, nothing changes.
     */
    fun setHeader() {
        var act = this
        var handler = Handler(Looper.getMainLooper())
        handler.post(
            Runnable {
                if ( act.isLogin() ) {
                    mHeaderView?.findViewById<TextView?>(R.id.mypage)?.let {
                        it.text = getString(R.string.my_page)
                    }
                    //Logout
                    mHeaderView?.findViewById<LinearLayout?>(R.id.logout)?.let {
                        it.visibility = View.VISIBLE
                    }
                    //Withdraw
                    mHeaderView?.findViewById<LinearLayout?>(R.id.withdraw)?.let {
                        it.visibility = View.VISIBLE
                    }
                    //My page sub menu
                    mHeaderView?.findViewById<LinearLayout?>(R.id.mypage_sub)?.let {
                        it.visibility = View.VISIBLE
                    }
                } else {
                    mHeaderView?.findViewById<TextView?>(R.id.mypage)?.let {
                        it.text = getString(R.string.login)
                    }
                    //Logout
                    mHeaderView?.findViewById<LinearLayout?>(R.id.logout)?.let {
                        it.visibility = View.GONE
                    }
                    //Withdraw
                    mHeaderView?.findViewById<LinearLayout?>(R.id.withdraw)?.let {
                        it.visibility = View.GONE
                    }
                    //My page sub menu
                    mHeaderView?.findViewById<LinearLayout?>(R.id.mypage_sub)?.let {
                        it.visibility = View.GONE
                    }
                }
            }
        )
    }

    /**
     * アクションバーセット
     */
    fun setToolbar() {
        mToolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(mToolbar)
        mToolbar?.setNavigationOnClickListener(null)
        supportActionBar?.setTitle(null)

        mDrawerLayout = findViewById(R.id.drawer_layout)
        mDrawerLayout?.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));

        if (this is LoginActivity) {
            // ログイン画面ではメニューを表示
            findViewById<ImageView>(R.id.menu).visibility = View.VISIBLE
        }
        // Builds the drawer header, which also applies setHeader.
        initNavigationDrawerData()

        // オプションメニュー設定
        invalidateOptionsMenu()
    }

    fun onClose(view: View) {
        mDrawerLayout?.closeDrawers()
    }

    /**
     * A new code is stored and MainActivity started with CLEAR_TOP and NEW_TASK, so activities
     * above an existing MainActivity are cleared and the started MainActivity picks up the new
     * locale in attachBaseContext. Choosing the current language only closes the drawer.
     */
    fun onChangeLanguage(lang: String) {
        if (CommonUtil.getLanguageCode(this) != lang) {
            CommonUtil.setLanguageCode(this, lang)
            val intent = Intent(this, MainActivity::class.java)
            intent.flags =
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        } else {
            mDrawerLayout?.closeDrawers()
        }
    }

    fun onMenu(view: View) {
        // The drawer opens from the right edge.
        findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(Gravity.RIGHT, true)
    }

    fun onSearch(view: View) {
        this.showSearchDialog()
    }

    fun onTop(view: View) {
        this.toTop()
    }

    fun onNearbyHotels(view: View) {
        mDrawerLayout?.closeDrawers()
        this.showMap()
    }

    fun onReservation(view: View) {
        this.onClose(view)
        this.showSearchDialog()
    }

    fun onMyPage(view: View) {
        this.showMyPage()
    }

    /**
     * Does nothing when MainActivity already shows MemberFragment. Otherwise common data is
     * fetched with the loading dialog up, so login is checked against the server: logged in
     * continues with member info through MyPageMemberInfoCallback, logged out dismisses the
     * loading dialog and opens LoginActivity.
     */
    fun showMyPage() {
        mDrawerLayout?.closeDrawers()

        if ( this is MainActivity && this.rootFragment is MemberFragment ) {
            // すでにいるので何もしない
            return
        }

        showLoading()
        CommonModel.instance.common(this, this is MainActivity) { common: CommonResult? ->
            if ( common?.data != null && common.data!!.is_login == 1 ) {
                MemberInfoModel.instance.getMemberInfo(this, MyPageMemberInfoCallback(this))
            } else {
                this.dismissLoading()
                // ログインページに遷移
                val intent = Intent(this, LoginActivity::class.java)
                this.startActivity(intent)
            }
        }
    }

    fun onReserveConfirm(view: View) {
        mDrawerLayout?.closeDrawers()

        // The reservations list is on a host outside the external-browser list, so it opens inside
        // the app.
        this.showWebView(String.format("https://go-inn.reservation.example/%s/mypage/reservations?displaytype=1", CommonUtil.getLanguageCode(this)), false)
    }

    fun onPoint(view: View) {
        mDrawerLayout?.closeDrawers()

        this.showPoint()
    }

    fun onMemberEdit(view: View) {
        mDrawerLayout?.closeDrawers()

        this.showWebView(String.format("https://go-inn.reservation.example/%s/mypage/member", CommonUtil.getLanguageCode(this)), false)
    }

    fun onQrLoto(view: View) {
        mDrawerLayout?.closeDrawers()

        this.showQrLoto()
    }

    fun onOfficialSite(view: View) {
        mDrawerLayout?.closeDrawers()

        // Japanese opens the Japanese brand site and any other code the global English site; both
        // hosts are in the external-browser list, so showWebView opens them outside the app. The
        // menu items below follow the same pattern.
        val url = if ( CommonUtil.getLanguageCode(this) == "ja" ) "https://www.inn-brand.example/" else "https://www.inn-brand-global.example/en/";
        this.showWebView(url, false)
    }

    fun onHotelList(view: View) {
        mDrawerLayout?.closeDrawers()

        val url = if ( CommonUtil.getLanguageCode(this) == "ja" ) "https://www.inn-brand.example/#hotels" else "https://www.inn-brand-global.example/en/#hotels";
        this.showWebView(url, false)
    }

    fun onBookingBenefits(view: View) {
        mDrawerLayout?.closeDrawers()

        val url = if ( CommonUtil.getLanguageCode(this) == "ja" ) "https://www.inn-brand.example/member/" else "https://www.inn-brand-global.example/en/member/";
        this.showWebView(url, false)
    }

    fun onBreakfast(view: View) {
        mDrawerLayout?.closeDrawers()

        val url = if ( CommonUtil.getLanguageCode(this) == "ja" ) "https://www.inn-brand.example/breakfast/" else "https://www.inn-brand-global.example/en/otoku/breakfast/";
        this.showWebView(url, false)
    }

    fun onOnsen(view: View) {
        mDrawerLayout?.closeDrawers()

        val url = if ( CommonUtil.getLanguageCode(this) == "ja" ) "https://www.inn-brand.example/onsen/" else "https://www.inn-brand-global.example/en/otoku/onsen/";
        this.showWebView(url, false)
    }

    fun onPlanService(view: View) {
        mDrawerLayout?.closeDrawers()
        // This item has no English variant; like the other brand pages it opens in an external
        // browser.
        val url = "https://www.inn-brand.example/otoku/"
        this.showWebView(url, false)
    }

    fun onFaq(view: View) {
        mDrawerLayout?.closeDrawers()
        val url = if ( CommonUtil.getLanguageCode(this) == "ja" ) "https://www.inn-brand.example/faq.html" else "https://www.inn-brand-global.example/en/faq01.html";
        this.showWebView(url, false)
    }

    fun onCompany(view: View) {
        mDrawerLayout?.closeDrawers()
        val url = if ( CommonUtil.getLanguageCode(this) == "ja" ) "https://www.inn-brand.example/kaisya_r/company/summary.html" else "https://www.inn-brand-global.example/en/company.html";
        this.showWebView(url, false)
    }

    fun onOnlineStore(view: View) {
        mDrawerLayout?.closeDrawers()
        // The online store host is also in the external-browser list.
        this.showWebView("https://inn-store.example/", false)
    }

    fun onRecruitment(view: View) {
        mDrawerLayout?.closeDrawers()
        this.showWebView("https://www.inn-brand.example/dream/", false)
    }

    fun onEmployment(view: View) {
        mDrawerLayout?.closeDrawers()
        this.showWebView("https://www.inn-brand.example/recruit_lp.html", false)
    }

    fun onCorporateMember(view: View) {
        mDrawerLayout?.closeDrawers()
        // The corporate login page is on the in-app host, so it opens inside the app.
        this.showWebView(String.format("https://go-inn.reservation.example/%s/closedLogin/corporate", CommonUtil.getLanguageCode(this)), false)
    }

    /**
     * Open so subclasses can change logout; the default starts LogoutActivity.
     */
    open fun onLogout(view: View) {
        this.logout()
    }

    fun onBestRateGuarantee(view: View) {
        mDrawerLayout?.closeDrawers()
        this.showWebView("https://www.inn-brand.example/best_rate/", false)
    }

    fun onContactUs(view: View) {
        mDrawerLayout?.closeDrawers()
        this.showWebView("https://www.inn-brand.example/form/", false)
    }

    fun onTerms(view: View) {
        mDrawerLayout?.closeDrawers()
        val url = if ( CommonUtil.getLanguageCode(this) == "ja" ) "https://www.inn-brand.example/topct/yakkan.html" else "https://www.inn-brand-global.example/en/yakkan.html";
        this.showWebView(url, false)
    }

    fun onPayFaq(view: View) {
        mDrawerLayout?.closeDrawers()
        val url = if ( CommonUtil.getLanguageCode(this) == "ja" ) "https://www.inn-brand.example/faq.html#pay2" else "https://www.inn-brand-global.example/en/faq01.html#pay2";
        this.showWebView(url, false)
    }

    fun onWithdraw(view: View) {
        mDrawerLayout?.closeDrawers()
        this.showWebView(String.format("https://go-inn.reservation.example/%s/mypage/unsubscribe", CommonUtil.getLanguageCode(this)), false)
    }

    /**
     * Sets the shared isBackToTop flag and finishes this activity; each activity resumed beneath
     * it sees the flag in onResume and does the same, until MainActivity showing StartFragment
     * reloads instead of finishing.
     */
    fun toTop() {
        mDrawerLayout?.closeDrawers()
        isTop = true
        BaseActivity.isBackToTop = true
        if ( this is MainActivity && this.rootFragment is StartFragment ) {
            this.reload()
        } else {
            this.finish()
        }
    }

    /**
     * Called when the WebView reaches the next step (mNextUrl, mEndUrl after registration, or a
     * login detected from cookies); each subclass decides where to go.
     */
    abstract fun next()

    /**
     * The parameter isSkipCheck shadows the field of the same name and only affects this routing
     * and the MainActivity extra. External hosts get a loading dialog for 500 ms before the
     * browser starts. Otherwise the URL opens in a new MainActivity when isStart is set or the
     * layout has no R.id.container, else as a WebViewFragment that replaces the container and goes
     * on the back stack under "WebView".
     */
    fun showWebView(url: String, isSkipCheck: Boolean = false) {
        val domain = Uri.parse(url)
        if (domain?.host == "advance.reservation.example" || ( !isSkipCheck && ( domain?.host == "www.inn-brand.example" || domain?.host == "www.inn-brand-global.example" || domain?.host == "inn-store.example" ) )) {
            showLoading()
            var act = this
            var handler = Handler(Looper.getMainLooper())
            handler.postDelayed(
                { act.dismissLoading()
                  var intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                  act.startActivity(intent)},
                500
            )
            return
        }
        // The drawer is closed only on the in-app path; the external path has already returned.
        mDrawerLayout?.closeDrawers()
        // MainActivity に遷移
        if ( isStart || findViewById<View>(R.id.container) == null ) {
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("isSkipCheck", isSkipCheck)
            startActivity(intent)
        } else {
            supportFragmentManager
                .beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.container, WebViewFragment.getInstance(url), null)
                .addToBackStack("WebView")
                .commit()
        }
    }


    fun showLogin() {
        val intent = Intent(this, LoginActivity::class.java)
        // The isMyPage extra is passed to LoginActivity.
        intent.putExtra("isMyPage", true)
        startActivity(intent)
    }

    fun showMemberRegist() {
        // The signup page for the current language opens inside LoginActivity rather than through
        // showWebView.
        val url = String.format( "https://go-inn.reservation.example/%s/signup", CommonUtil.getLanguageCode(this))
        val intent = Intent(this, LoginActivity::class.java)
        intent.putExtra("url", url)
        startActivity(intent)
    }

    fun convertPx2Dp(px: Int): Float {
        val metrics = resources.displayMetrics
        // Example: at density 2.0, 30 px gives 15.0 dp.
        return (px / metrics.density)
    }

    fun convertDp2Px(dp: Int): Int {
        val metrics = resources.displayMetrics
        // Example: at density 2.0, 15 dp gives 30 px; at 1.5, 3 dp gives 4 px because toInt drops
        // the fraction of 4.5.
        return ((dp * metrics.density).toInt())
    }

    fun isLogin(): Boolean {
        // Reads only cached CommonConst data: false until common data has been fetched and after
        // any reset that sets it to null.
        return CommonConst.commonData != null && CommonConst.commonData?.is_login == 1
    }

    /**
     * OK ボタン付きメッセージ
     */
    fun showMessage(message: String?) {
        if ( message == null ) {
            return;
        }
        val activity = this
        val handler = Handler(Looper.getMainLooper())
        handler.post(Runnable {
            // Only one message dialog exists at a time through mDialog: while one is open, this
            // call shows nothing and the message is dropped. A null message returns before
            // anything is posted.
            if ( activity.mDialog == null ) {
                activity.mDialog = AlertDialog.Builder(activity).setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("OK", DialogInterface.OnClickListener { dialog, which ->
                        activity.mDialog = null
                    })
                    .show()
            }
        })
    }

    /**
     * OK ボタン押下時の各処理付きメッセージ
     */
    fun showMessage(message: String?, func: () -> Unit) {
        if ( message == null ) {
            return;
        }
        val activity = this
        val handler = Handler(Looper.getMainLooper())
        handler.post(Runnable {
            // Same single-dialog rule; func runs after OK and after mDialog is cleared, so func
            // may open the next dialog.
            if ( activity.mDialog == null ) {
                activity.mDialog = AlertDialog.Builder(activity).setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("OK", DialogInterface.OnClickListener { dialog, which ->
                        dialog.dismiss()
                        activity.mDialog = null
                        func.invoke()
                    })
                    .show()
            }
        })
    }

    /**
     * Suspends the caller until OK is tapped and then resumes with true; the text shown is
     * error.errorMessage.
     */
    suspend fun showMessage(error: ApiError): Boolean {
        return suspendCoroutine { continuation ->
            val handler = Handler(Looper.getMainLooper())
            handler.post {
                if (this.mDialog == null) {
                    this.mDialog = AlertDialog.Builder(this)
                        .setMessage(error.errorMessage)
                        .setCancelable(false)
                        .setPositiveButton("OK", DialogInterface.OnClickListener { dialog, which ->
                            dialog.dismiss()
                            this.mDialog = null
                            continuation.resume(true)
                        })
                        .show()
                }
            }
        }
    }

    /**
     * Shows the errors one after another, each waiting for OK, then runs func; a null list returns
     * without running func, while an empty list runs func at once.
     */
    fun showMessage(errors : List<ApiError>?, func: () -> Unit) {
        if ( errors == null ) {
            return
        }
        GlobalScope.launch(Dispatchers.Main) {
            for (error in errors) {
                this@BaseActivity.showMessage(error)
            }
            func.invoke()
        }
    }

    /**
     * Titled variant with the same single-dialog rule and func run after OK.
     */
    fun showMessage(title: String?, message: String?, func: () -> Unit) {
        if ( message == null ) {
            return;
        }
        val activity = this
        val handler = Handler(Looper.getMainLooper())
        handler.post(Runnable {
            if ( activity.mDialog == null ) {
                activity.mDialog = AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("OK", DialogInterface.OnClickListener { dialog, which ->
                        dialog.dismiss()
                        activity.mDialog = null
                        func.invoke()
                    })
                    .show()
            }
        })
    }

    /**
     * はい と いいえ ボタンの各処理付きメッセージ
     */
    fun showConfirm(message: String?, positive: String, negative: String, func: (Boolean) -> Unit) {
        if ( message == null ) {
            return;
        }
        val activity = this
        val handler = Handler(Looper.getMainLooper())
        handler.post(Runnable {
            // func receives true for the positive button and false for the negative; the dialog is
            // not cancelable, so one of the two always decides.
            if ( activity.mDialog == null ) {
                activity.mDialog = AlertDialog.Builder(activity).setMessage(message)
                    .setCancelable(false)
                    .setNegativeButton(negative, DialogInterface.OnClickListener { dialog, which ->
                        dialog.dismiss()
                        activity.mDialog = null
                        func.invoke(false)
                    })
                    .setPositiveButton(positive, DialogInterface.OnClickListener { dialog, which ->
                        dialog.dismiss()
                        activity.mDialog = null
                        func.invoke(true)
                    })
                    .show()
            }
        })
    }

    /**
     * ローディング表示
     */
    fun showLoading() {
        // The check runs twice: here to skip posting when a dialog exists or the activity is
        // finishing, and inside the post because two calls made before the first post runs both
        // pass this test; the second post then returns without building another dialog.
        if (mLoadingDialog == null && !isFinishing) {
            val activity = this
            val handler = Handler(Looper.getMainLooper())
            handler.post(Runnable {
                // 先に投げた表示が済んでいれば二つ目は作らない
                if (activity.mLoadingDialog != null) return@Runnable
                val view = activity.layoutInflater.inflate(R.layout.view_loading, null)
                val builder: AlertDialog.Builder =
                    AlertDialog.Builder(activity, R.style.CustomDialog).setView(view).setCancelable(false)
                val dialog: AlertDialog = builder.create()
                activity.mLoadingDialog = dialog
                dialog.show()
            })
        }
    }

    /**
     * ローディング削除
     */
    fun dismissLoading() {
        // 表示がまだ投げられたままでも、その後で閉じるように投げる
        if (!isFinishing) {
            val activity = this
            val handler = Handler(Looper.getMainLooper())
            // Posts run in order on the main looper, so a dismiss posted after a pending show
            // removes the dialog that show creates.
            handler.post(Runnable {
                activity.mLoadingDialog?.dismiss()
                activity.mLoadingDialog = null
            })
        }
    }

    /**
     * Shows the member QR dialog only when both the QR payload and the member id are non-blank;
     * otherwise nothing happens. The QR bitmap is generated from the payload each time, and
     * subclasses may override the method.
     */
    open fun showMyPassport() {
        if ( CommonConst.memberInfo?.member_info?.ssm_member_qr != null &&
             CommonConst.memberInfo?.member_info?.ssm_member_qr?.isNotBlank() == true &&
             CommonConst.memberInfo?.member_info?.ssm_member_id != null &&
             CommonConst.memberInfo?.member_info?.ssm_member_id?.isNotBlank() == true ) {
            val activity = this
            val handler = Handler(Looper.getMainLooper())
            handler.post(Runnable {
                val view = activity.layoutInflater.inflate(R.layout.view_my_passport, null)
                val builder: AlertDialog.Builder =
                    AlertDialog.Builder(activity, R.style.CustomMiddleDialog).setView(view).setCancelable(false)
                val dialog: AlertDialog = builder.create()
                view.findViewById<ImageView>(R.id.qr).setImageBitmap(CommonUtil.generateQr(CommonConst.memberInfo?.member_info?.ssm_member_qr ?: ""))
                view.findViewById<TextView>(R.id.member_id).setText(CommonConst.memberInfo?.member_info?.ssm_member_id)
                view.findViewById<TextView>(R.id.close_button).setOnClickListener {
                    dialog.dismiss()
                }
                dialog.show()
            })
        }
    }

    fun showPoint() {
        // Point details for the current language, on the in-app host.
        val url = String.format("https://go-inn.reservation.example/%s/mypage/point/detail", CommonUtil.getLanguageCode(this));
        this.showWebView(url, false);
    }

    /**
     * Choice dialog for a ticket: reading a QR code goes to showQrRead, while both the number
     * option and the underlined voucher link open the number input with no ticket number. Each
     * choice dismisses the dialog.
     */
    fun showTicket() {
        val activity = this
        val handler = Handler(Looper.getMainLooper())
        handler.post(Runnable {
            val view = activity.layoutInflater.inflate(R.layout.view_scan_select, null)
            val builder: AlertDialog.Builder =
                AlertDialog.Builder(activity, R.style.CustomMiddleDialog).setView(view).setCancelable(false)
            val dialog: AlertDialog = builder.create()
            view.findViewById<LinearLayout>(R.id.read_qr).setOnClickListener {
                this@BaseActivity.showQrRead()
                dialog.dismiss()
            }
            view.findViewById<LinearLayout>(R.id.input_number).setOnClickListener {
                this@BaseActivity.showInputNumber(null)
                dialog.dismiss()
            }
            view.findViewById<TextView>(R.id.voucher).setPaintFlags(Paint.UNDERLINE_TEXT_FLAG)
            view.findViewById<TextView>(R.id.voucher).setOnClickListener {
                this@BaseActivity.showInputNumber(null)
                dialog.dismiss()
            }
            view.findViewById<TextView>(R.id.close_button).setOnClickListener {
                dialog.dismiss()
            }
            dialog.show()
        })
    }

    /**
     * Returns if a MapViewFragment is already attached. Unlike showWebView, the fragment path does
     * not check for R.id.container, so a non-start activity calling this needs that container in
     * its layout.
     */
    fun showMap() {
        if ( supportFragmentManager.fragments.filterIsInstance<MapViewFragment>().any()) {
            return
        }
        if ( isStart ) {
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("is_map_page", true)
            startActivity(intent)
        } else {
            supportFragmentManager
                .beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.container, MapViewFragment(), null)
                .addToBackStack("Map")
                .commit()
        }
    }

    /**
     * ticketNo travels either as an Intent extra to a new MainActivity or as the fragment's
     * constructor argument; null passes no number.
     */
    fun showInputNumber(ticketNo: String? = null) {
        if ( isStart ) {
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("is_input_number_page", true)
            intent.putExtra("ticket_no", ticketNo)
            startActivity(intent)
        } else {
            supportFragmentManager
                .beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.container, InputNumberFragment(ticketNo), null)
                .addToBackStack("InputNumber")
                .commit()
        }
    }

    fun showQrRead() {
        // With camera permission already granted the scanner starts now; otherwise the system
        // dialog is shown and the result arrives with REQUEST_CAMERA_PERMISSION.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
            // すでにカメラ許可ずみ
            startCamera()
        } else {
            // カメラ許可ダイアログを表示
            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.CAMERA),
                REQUEST_CAMERA_PERMISSION)
        }
    }

    /**
     * Starts an orientation-locked, QR-only scan in QrReadActivity through ZXing's
     * IntentIntegrator; the scan result comes back through onActivityResult. Subclasses may
     * override it.
     */
    open fun startCamera() {
        var config = IntentIntegrator(this)
        config.setPrompt("Scan a QR code")
        config.setCaptureActivity(QrReadActivity::class.java)
        config.setOrientationLocked(true)
        config.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
        config.initiateScan()
    }

    /**
     * Whichever of the three close controls is tapped dismisses the dialog and then runs complete.
     */
    fun showComplete(complete: () -> Unit) {
        val activity = this
        val handler = Handler(Looper.getMainLooper())
        handler.post(Runnable {
            val view = activity.layoutInflater.inflate(R.layout.view_scan_complete, null)
            val builder: AlertDialog.Builder =
                AlertDialog.Builder(activity, R.style.CustomMiddleDialog).setView(view).setCancelable(false)
            val dialog: AlertDialog = builder.create()
            view.findViewById<TextView>(R.id.close_button).setOnClickListener {
                dialog.dismiss()
                complete()
            }
            view.findViewById<ImageView>(R.id.close_btn_01).setOnClickListener {
                dialog.dismiss()
                complete()
            }
            view.findViewById<ImageView>(R.id.close_btn_02).setOnClickListener {
                dialog.dismiss()
                complete()
            }
            dialog.show()
        })
    }

    /**
     * Escaped "\n" sequences in message become line breaks, so "A\\nB" shows on two lines. A
     * non-empty link adds a contact item that opens it through showWebView; a null or empty link
     * hides that item. Subclasses may override it.
     */
    open fun showErrorMessage(message: String, link: String? = null) {
        val activity = this
        val handler = Handler(Looper.getMainLooper())
        handler.post(Runnable {
            val view = activity.layoutInflater.inflate(R.layout.view_error_message, null)
            val builder: AlertDialog.Builder =
                AlertDialog.Builder(activity, R.style.CustomMiddleDialog).setView(view).setCancelable(false)
            val dialog: AlertDialog = builder.create()
            view.findViewById<TextView>(R.id.error_message).let {
                it.text = message.replace("\\n", "\n")
            }
            if ( link != null && link.isNotEmpty() ) {
                view.findViewById<TextView>(R.id.contact_us).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.contact_us).setOnClickListener {
                    activity.showWebView(link, false)
                }
            } else {
                view.findViewById<TextView>(R.id.contact_us).visibility = View.GONE
            }
            view.findViewById<ImageView>(R.id.close_btn_01).setOnClickListener {
                dialog.dismiss()
            }
            view.findViewById<ImageView>(R.id.close_btn_02).setOnClickListener {
                dialog.dismiss()
            }
            dialog.show()
        })
    }

    /**
     * Shows the loto WebView with the description page and, 2000 ms later, passes afterCo2 to
     * set_co2 and reveals the start button. When beforeCo2 is above a non-negative afterCo2, both
     * are reset to -1 first: before 10 and after 5 load the page with co2=-1 and call set_co2(-1),
     * while before 5 and after 10 pass through unchanged.
     */
    fun showQrLoto() {
        val activity = this
        val handler = Handler(Looper.getMainLooper())
        handler.post(Runnable {
            activity.mQrLotoWebView?.setVisibility(View.VISIBLE)
            if (CommonConst.beforeCo2 > CommonConst.afterCo2 && CommonConst.afterCo2 >= 0) {
                CommonConst.beforeCo2 = -1
                CommonConst.afterCo2 = -1
            }
            activity.mQrLotoWebView?.loadUrl("file:///android_asset/qr_loto/desc.html?co2=" + CommonConst.beforeCo2)
            val handler2 = Handler(Looper.getMainLooper())
            handler2.postDelayed({
                activity.mQrLotoWebView?.evaluateJavascript("set_co2(" + CommonConst.afterCo2 + ");show_start_button();", ValueCallback { })
            }, 2000)
        })
    }


    /**
     * Asks the server for a draw with the loading dialog up. Result 1 loads a win animation from
     * CommonUtil.getLotoWinData, starts the roulette at its number after 1000 ms, loads the win
     * page with the awarded points at 5000 ms and clicks party_target at 6100 ms; result 0 plays a
     * lose animation the same way, with the lose page at 5000 ms. Any other result, a null
     * response or returned errors shows a message and hides the loto view once OK is tapped.
     */
    private fun startQrLoto() {
        showLoading()
        QrLotoModel.getInstance().qrLoto(this) { result: QrLotoResult? ->
            this.dismissLoading()
            if (result == null) {
                this.showMessage(getString(R.string.get_failure)) { mQrLotoWebView?.visibility = View.GONE }
            } else if (result.errors != null && result.errors!!.isNotEmpty()) {
                this.showMessage(result.errors) { mQrLotoWebView?.visibility = View.GONE }
            } else {
                val data = result.data!!
                // A missing qr_loto_point counts as 0 points on the result page.
                CommonConst.lotoWinPoint = data.qr_loto_point ?: 0
                when(data.qr_loto_result) {
                    1 -> {
                        val (animeName, number) = CommonUtil.getLotoWinData()
                        val handler = Handler(Looper.getMainLooper())
                        handler.post {
                            mQrLotoWebView?.setVisibility(View.VISIBLE)
                            mQrLotoWebView?.loadUrl("file:///android_asset/qr_loto/${animeName}.html")
                            val handler2 = Handler(Looper.getMainLooper())
                            handler2.postDelayed({
                                mQrLotoWebView?.evaluateJavascript("start_roulette(${number});", ValueCallback { })
                            }, 1000)
                        // These delays are scheduled when the outer post runs, so all three are
                        // measured from the moment the animation page starts loading.
                        val handler3 = Handler(Looper.getMainLooper())
                        handler3.postDelayed({
                                mQrLotoWebView?.loadUrl("file:///android_asset/qr_loto/win.html?point=${CommonConst.lotoWinPoint}")
                            }, 5000)
                        val handler4 = Handler(Looper.getMainLooper())
                        handler4.postDelayed({
                                mQrLotoWebView?.evaluateJavascript("document.getElementById(\"party_target\").click();", ValueCallback { })
                            }, 6100)
                        }
                    }
                    0 -> {
                        // lose
                        val (animeName, number) = CommonUtil.getLotoLoseData()
                        val handler = Handler(Looper.getMainLooper())
                        handler.post {
                            mQrLotoWebView?.setVisibility(View.VISIBLE)
                            mQrLotoWebView?.loadUrl("file:///android_asset/qr_loto/${animeName}.html")
                            val handler2 = Handler(Looper.getMainLooper())
                            handler2.postDelayed({
                                mQrLotoWebView?.evaluateJavascript("start_roulette(${number});", ValueCallback { })
                            }, 1000)
                        val handler3 = Handler(Looper.getMainLooper())
                        handler3.postDelayed({
                                mQrLotoWebView?.loadUrl("file:///android_asset/qr_loto/lose.html?point=${CommonConst.lotoWinPoint}")
                            }, 5000)
                        }
                    }
                    else -> {
                        if (data.qr_loto_msg == null || data.qr_loto_msg!!.isEmpty()) {
                            this.showMessage(getString(R.string.get_failure)) { mQrLotoWebView?.visibility = View.GONE }
                        } else {
                            this.showMessage(data.qr_loto_msg) { mQrLotoWebView?.visibility = View.GONE }
                        }
                    }
                }
            }
        }
    }

    /**
     * Refetches common data first, then on the main looper hides the loto view, drops the loading
     * dialog and runs func, so callers see the refreshed state before func runs.
     */
    internal fun closeQrLoto(func: () -> Unit) {
        // 状態表示用で共通データ取得
        showLoading()
        CommonModel.instance.common(this, true) { common: CommonResult? ->
            var handler = Handler(Looper.getMainLooper())
            handler.post(Runnable {
                mQrLotoWebView?.setVisibility(View.GONE)
                this.dismissLoading()
                func.invoke()
            })
        }
    }

    /**
     * Builds the search dialog only when none is open; mSearchDialog is cleared by the close
     * button, the nearby-hotels link and a search with an area. With an empty area list a failure
     * message is shown and no dialog is created. The spinner listeners write selections straight
     * into CommonConst, so they are restored the next time the dialog opens.
     */
    fun showSearchDialog() {
        if (mSearchDialog == null) {
            val activity = this
            val searching = layoutInflater.inflate(R.layout.view_search_dialog, null)
            val searchButton = searching.findViewById<TextView>(R.id.search_btn)
            // Search stays disabled until an area code of 0 or more is stored;
            // AreaSelectedListener is also given this button.
            searchButton.setEnabled(CommonConst.selectedAreaCode >= 0)

            searching.findViewById<ImageView>(R.id.area_arrow).setClickable(false)
            searching.findViewById<ImageView>(R.id.area_arrow).setEnabled(false)
            searching.findViewById<ImageView>(R.id.hotels_arrow).setClickable(false)
            searching.findViewById<ImageView>(R.id.hotels_arrow).setEnabled(false)
            searching.findViewById<ImageView>(R.id.datePickerArrow).setClickable(false)
            searching.findViewById<ImageView>(R.id.datePickerArrow).setEnabled(false)
            searching.findViewById<ImageView>(R.id.days_arrow).setClickable(false)
            searching.findViewById<ImageView>(R.id.days_arrow).setEnabled(false)
            searching.findViewById<ImageView>(R.id.rooms_arrow).setClickable(false)
            searching.findViewById<ImageView>(R.id.rooms_arrow).setEnabled(false)
            searching.findViewById<ImageView>(R.id.people_adult_arrow).setClickable(false)
            searching.findViewById<ImageView>(R.id.people_adult_arrow).setEnabled(false)
            searching.findViewById<ImageView>(R.id.people_ess_arrow).setClickable(false)
            searching.findViewById<ImageView>(R.id.people_ess_arrow).setEnabled(false)
            searching.findViewById<ImageView>(R.id.people_infant_arrow).setClickable(false)
            searching.findViewById<ImageView>(R.id.people_infant_arrow).setEnabled(false)



            // 近くのホテルを表示
            val nearbyHotels: TextView = searching.findViewById<TextView>(R.id.nearby_hotels)
            // The dialog is dismissed and cleared before showMap, so a later showSearchDialog
            // builds a fresh one.
            nearbyHotels.setOnClickListener {
                activity.mSearchDialog!!.dismiss()
                activity.mSearchDialog = null
                activity.showMap()
            }

            val areaList = CommonConst.area
            if (areaList == null || areaList.isEmpty()) {
                this.showMessage(getString(R.string.get_failure))
                return
            }

            // エリア
            val areaSpinner = searching.findViewById<Spinner>(R.id.area)
            val areas = CommonUtil.createDataList(activity, areaList)
            val areaAdapter = KeyValuePairAdapter(activity, areas)
            areaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            areaSpinner.setAdapter(areaAdapter)
            // Preselects the stored area by comparing its code, as text, with each pair's key.
            if (CommonConst.selectedAreaCode >= 0) {
                for ((index, pair) in areas.withIndex()) {
                    if (pair.first == CommonConst.selectedAreaCode.toString()) {
                        areaSpinner.setSelection(index)
                    }
                }
            }

            // ホテル名選択
            val hotelSpinner = searching.findViewById<Spinner>(R.id.hotels)
            val hotelAdapter = KeyValuePairAdapter(
                activity,
                CommonUtil.createDataList(activity, R.array.hotel_list)
            )
            hotelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            hotelSpinner.setAdapter(hotelAdapter)

            val hotelFilter = searching.findViewById<View>(R.id.hotel_filter)
            // The hotel spinner starts disabled under the hotel_filter overlay; setHotelSpinner
            // enables it once the hotel list for the selected room count has entries.
            hotelSpinner.setEnabled(false)
            hotelFilter.visibility = View.VISIBLE

            // お部屋数選択
            val roomsSpinner = searching.findViewById<Spinner>(R.id.rooms)
            this.setRoomSpinner(roomsSpinner)
            roomsSpinner.onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parentView: AdapterView<*>?,
                        selectedItemView: View?,
                        position: Int,
                        id: Long
                    ) {
                        // Example: with mRoomMin 2 the list starts at 2 rooms, so position 1
                        // stores 3; with no minimum, position 1 stores 2.
                        if (this@BaseActivity.mRoomMin > 0) {
                            CommonConst.selectedRooms = this@BaseActivity.mRoomMin + position
                        } else {
                            CommonConst.selectedRooms = position + 1
                        }
                    }

                    override fun onNothingSelected(parentView: AdapterView<*>?) {
                    }
                }

            // 大人
            val peopleAdultSpinner = searching.findViewById<Spinner>(R.id.people_adult)
            this.setPeopleSpinner(
                peopleAdultSpinner,
                R.string.label_adults,
                CommonConst.selectedPeopleAdult,
                true
            )
            peopleAdultSpinner.onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parentView: AdapterView<*>?,
                        selectedItemView: View?,
                        position: Int,
                        id: Long
                    ) {
                        // The adult count is read from the selected pair's key; a missing or
                        // non-numeric key stores 0.
                        val count = (peopleAdultSpinner.getSelectedItem() as? Pair<*, *>)?.first as? String
                        CommonConst.selectedPeopleAdult = count?.toIntOrNull() ?: 0
                    }

                    override fun onNothingSelected(parentView: AdapterView<*>?) {
                    }
                }

            val peopleEssSpinner = searching.findViewById<Spinner>(R.id.people_ess)
            this.setPeopleSpinner(
                peopleEssSpinner,
                R.string.label_ess,
                CommonConst.selectedPeopleEss
            )
            peopleEssSpinner.onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parentView: AdapterView<*>?,
                        selectedItemView: View?,
                        position: Int,
                        id: Long
                    ) {
                        // The position equals the count because these spinners start at 0
                        // (setPeopleSpinner with isShowMin false).
                        CommonConst.selectedPeopleEss = position
                    }

                    override fun onNothingSelected(parentView: AdapterView<*>?) {
                    }
                }

            // 幼児
            val peopleInfantSpinner = searching.findViewById<Spinner>(R.id.people_infant)
            this.setPeopleSpinner(
                peopleInfantSpinner,
                R.string.label_infant,
                CommonConst.selectedPeopleInfant
            )
            peopleInfantSpinner.onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parentView: AdapterView<*>?,
                        selectedItemView: View?,
                        position: Int,
                        id: Long
                    ) {
                        CommonConst.selectedPeopleInfant = position
                    }

                    override fun onNothingSelected(parentView: AdapterView<*>?) {
                    }
                }

            // The area and hotel listeners receive every spinner and adapter they may rebuild.
            areaSpinner.onItemSelectedListener = AreaSelectedListener(areaAdapter, this, searchButton,
                hotelSpinner, hotelFilter, peopleAdultSpinner, roomsSpinner, peopleEssSpinner,
                peopleInfantSpinner, hotelAdapter)

            hotelSpinner.onItemSelectedListener = HotelSelectedListener(hotelSpinner, this, roomsSpinner,
                peopleAdultSpinner, peopleEssSpinner, peopleInfantSpinner)

            // The first opening defaults the date to today as returned by CommonUtil.getTodayStr.
            if (CommonConst.selectedDate == null) {
                CommonConst.selectedDate = CommonUtil.getTodayStr()
            }

            val datePickerArea = searching.findViewById<RelativeLayout>(R.id.datePickerArea)
            val datePickerText = searching.findViewById<TextView>(R.id.datePicker)
            datePickerText.setClickable(false)
            datePickerText.setEnabled(false)
            datePickerText.text = CommonConst.selectedDate
            // The picker allows today through the same day one year ahead. It opens on the stored
            // date only when that date parses as yyyy-MM-dd and lies after now; otherwise, or on a
            // parse error, it opens on today.
            datePickerArea.setOnClickListener {
                val now = Calendar.getInstance()
                val limit = Calendar.getInstance()
                var initYear = now.get(Calendar.YEAR)
                var initMonth = now.get(Calendar.MONTH)
                var initDay = now.get(Calendar.DAY_OF_MONTH)
                limit.set(initYear + 1, initMonth, initDay)
                if (CommonConst.selectedDate != null) {
                    try {
                        val sdf = SimpleDateFormat("yyyy-MM-dd")
                        val selectedDate = Calendar.getInstance()
                        selectedDate.time = sdf.parse(CommonConst.selectedDate!!)
                        if (selectedDate > now) {
                            initYear = selectedDate.get(Calendar.YEAR)
                            initMonth = selectedDate.get(Calendar.MONTH)
                            initDay = selectedDate.get(Calendar.DAY_OF_MONTH)
                        }
                    } catch (e: Exception) {
                    }
                }
                val picker = android.app.DatePickerDialog(
                    activity, { view, year, month, day ->
                        var handler = Handler(Looper.getMainLooper())
                        handler.post(Runnable {
                            // The picker's month is zero-based, so month index 2 is stored as 03;
                            // the hotel list is then rebuilt.
                            CommonConst.selectedDate =
                                String.format("%04d-%02d-%02d", year, month + 1, day)
                            datePickerText.text = CommonConst.selectedDate
                            this.setHotelSpinner(hotelSpinner, hotelFilter)
                        })
                    },
                    initYear, initMonth, initDay
                );
                picker.datePicker.maxDate = limit.timeInMillis
                picker.datePicker.minDate = now.timeInMillis

                picker.show()
            }

            // Stay length offers 30 entries, and the selected index is selectedDays minus 1, so a
            // stored 3 selects the third entry.
            val dayList = searching.findViewById<Spinner>(R.id.days)
            val dayAdapter = KeyValuePairAdapter(
                activity,
                CommonUtil.createDataList(
                    activity,
                    30,
                    null,
                    R.string.unit_day,
                    R.string.unit_days
                )
            )
            dayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            dayList.setAdapter(dayAdapter)
            dayList.setSelection(CommonConst.selectedDays - 1)
            dayList.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parentView: AdapterView<*>?,
                    selectedItemView: View?,
                    position: Int,
                    id: Long
                ) {
                    CommonConst.selectedDays = position + 1
                    setHotelSpinner(hotelSpinner, hotelFilter)
                }

                override fun onNothingSelected(parentView: AdapterView<*>?) {
                }
            }

            activity.mSearchDialog = AlertDialog.Builder(activity, R.style.CustomWideDialog)
                .setView(searching)
                .setCancelable(false)
                .create()
            activity.mSearchDialog!!.show()

            searching.findViewById<ImageView>(R.id.close_button).setOnClickListener {
                activity.mSearchDialog!!.dismiss()
                activity.mSearchDialog = null
            }

            // The query is built from each spinner's key. Example with 2 rooms, 2 adults, 1 ess
            // and 0 infants:
            // "?child1=0&child2=0&child3=0&child4=0&child5=0&rooms=2&adults=2&child1=1&child2=0&children=1".
            // A null area key leaves the dialog open and does nothing.
            searchButton.setOnClickListener {
                val areaCode = (areaSpinner.getSelectedItem() as? Pair<*, *>)?.first as String?
                if (areaCode != null) {
                    activity.mSearchDialog!!.dismiss()
                    activity.mSearchDialog = null
                    var url: String = "?child1=0&child2=0&child3=0" +
                            "&child4=0" +
                            "&child5=0";
                    val rooms = (roomsSpinner.getSelectedItem() as? Pair<*, *>)?.first as String?
                    if (rooms != null && rooms != "0") {
                        url += "&rooms=" + rooms
                    }
                    var adults = (peopleAdultSpinner.getSelectedItem() as? Pair<*, *>)?.first as String?
                    if (adults != null && adults != "0") {
                        url += "&adults=" + adults
                    } else {
                        url += "&adults=0"
                    }
                    var people = 0
                    val ess = (peopleEssSpinner.getSelectedItem() as? Pair<*, *>)?.first as String?
                    if (ess != null && ess != "0") {
                        url += "&child1=" + ess
                        people += ess.toInt()
                    } else {
                        url += "&child1=0"
                    }
                    val infant = (peopleInfantSpinner.getSelectedItem() as? Pair<*, *>)?.first as String?
                    if (infant != null && infant != "0") {
                        url += "&child2=" + infant
                        people += infant.toInt()
                    } else {
                        url += "&child2=0"
                    }
                    url += "&children=" + people
                    // With a hotel key of 0 or more, the query also gets checkin_date,
                    // checkout_date from the stay length, children=0 and dayuseFlg=0 and is
                    // appended to that hotel's search_url. The hotel is looked up by
                    // CommonConst.selectedHotelCode, the last matching hotelList entry wins, and
                    // nothing opens when no search_url is found, though the dialog is already
                    // closed.
                    var hotelCode = (hotelSpinner.getSelectedItem() as? Pair<*, *>)?.first as String?
                    if (hotelCode != null && hotelCode.toInt() >= 0) {
                        // ホテルコード指定
                        if (CommonConst.selectedDate != null) {
                            url += "&checkin_date=" + CommonUtil.getCheckinDateStr(CommonConst.selectedDate!!)
                        }
                        var day = (dayList.getSelectedItem() as? Pair<*, *>)?.first as String?
                        var days: Int = 0
                        if (day != null) {
                            days = day.toInt()
                        }
                        if (CommonConst.selectedDate != null && days > 0) {
                            url += "&checkout_date=" + CommonUtil.getCheckoutDateStr(CommonConst.selectedDate!!, days)
                        }

                        url += "&children=0"
                        url += "&dayuseFlg=0"

                        if (CommonConst.selectedHotelCode >= 0) {
                            var hotelUrl: String? = ""
                            for (data in CommonConst.hotelList ?: emptyList()) {
                                if (data.hi_id == CommonConst.selectedHotelCode.toString()) {
                                    hotelUrl = data.search_url
                                }
                            }
                            if (hotelUrl!!.length > 0) {
                                activity.showWebView(hotelUrl + url, false)
                            }
                        }
                    } else {
                        // ホテルコード指定なし
                        if (CommonConst.selectedDate != null) {
                            // Without a hotel, the query goes to the reservation site root for the
                            // current language, with checkin and, when an area is stored, area.
                            url += "&checkin=" + CommonConst.selectedDate
                        }
                        if (CommonConst.selectedAreaCode >= 0) {
                            url += "&area=" + areaCode
                        }
                        url = "https://go-inn.reservation.example/" + CommonUtil.getLanguageCode(activity) + url
                        activity.showWebView(url, false)
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the hotel list from the base hotel_list entries plus every hotel whose room range
     * holds CommonConst.selectedRooms: with 3 rooms, a hotel with room_min "1" and room_max "2" is
     * left out. The spinner is enabled and its overlay hidden only when at least one hotel
     * matched. The stored hotel stays selected if it is still listed; otherwise selectedHotelCode
     * resets to -1.
     */
    internal fun setHotelSpinner(spinner: Spinner, filter: View) {
        // 取得済みデータから部屋数に合わせたホテルリスト作成
        spinner.setEnabled(false)
        filter.visibility = View.VISIBLE
        var isDataNone = true
        var selected = false
        val spinnerList = CommonUtil.createDataList(this, R.array.hotel_list)
        if (CommonConst.hotelList != null) {
            for (data in CommonConst.hotelList!!) {
                // room_min and room_max are strings converted with toInt, so a non-numeric value
                // throws.
                if (CommonConst.selectedRooms >= data.room_min.toInt() && CommonConst.selectedRooms <= data.room_max.toInt()) {
                    isDataNone = false
                    spinnerList!!.add(Pair(data.hi_id, data.hi_name))
                }
            }
            if (!isDataNone) {
                spinner.setEnabled(true)
                filter.visibility = View.GONE
            } else {
                spinner.setEnabled(false)
                filter.visibility = View.VISIBLE
            }
        } else {
            spinner.setEnabled(false)
            filter.visibility = View.VISIBLE
        }
        val hotelAdapter = KeyValuePairAdapter(this, spinnerList)
        hotelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.setAdapter(hotelAdapter)
        if (CommonConst.selectedHotelCode >= 0) {
            for ((index, pair) in spinnerList.withIndex()) {
                if (pair.first == CommonConst.selectedHotelCode.toString()) {
                    spinner.setSelection(index)
                    selected = true
                }
            }
            if (!selected) {
                CommonConst.selectedHotelCode = -1
            }
        } else {
            CommonConst.selectedHotelCode = -1
        }
    }

    /**
     * An inverted range resets both bounds to 0, which falls back to a fixed five-entry list.
     * Example: min 2, max 4 and selectedRooms 3 selects index 1; selectedRooms 5 exceeds the max
     * and selects index 0; with no minimum, selectedRooms 3 selects index 2.
     */
    internal fun setRoomSpinner(spinner: Spinner) {
        if (mRoomMin > mRoomMax) {
            mRoomMin = 0
            mRoomMax = 0
        }
        val adapter: KeyValuePairAdapter
        if (mRoomMin > 0) {
            adapter = KeyValuePairAdapter(
                this,
                CommonUtil.createDataList(
                    this,
                    mRoomMin,
                    mRoomMax,
                    null,
                    R.string.unit_room,
                    R.string.unit_rooms
                )
            )
        } else {
            adapter = KeyValuePairAdapter(
                this,
                CommonUtil.createDataList(this, 5, null, R.string.unit_room, R.string.unit_rooms)
            )
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.setAdapter(adapter)
        if (mRoomMin > 0 && CommonConst.selectedRooms > mRoomMax) {
            spinner.setSelection(0)
        } else if (mRoomMin > 0) {
            spinner.setSelection(CommonConst.selectedRooms - mRoomMin)
        } else {
            spinner.setSelection(CommonConst.selectedRooms - 1)
        }
    }

    /**
     * Only the adult spinner (isShowMin true) starts at mPeopleMin and writes the clamped count
     * back to CommonConst.selectedPeopleAdult; the others start at 0 and keep their stored value.
     * An inverted range resets to 0 through 4. Example with min 1 and max 4: a stored 6 selects
     * index 3 and stores 4, a stored 3 selects index 2, and a stored 0 selects index 0 and stores
     * 1.
     */
    internal fun setPeopleSpinner(
        spinner: Spinner,
        prefixId: Int,
        defaultCount: Int,
        isShowMin: Boolean = false
    ) {
        if (mPeopleMin > mPeopleMax) {
            mPeopleMin = 0
            mPeopleMax = 4
        }
        val min: Int
        if (isShowMin) {
            min = mPeopleMin
        } else {
            min = 0
        }
        val adapter = KeyValuePairAdapter(this, CommonUtil.createDataList(this, min, mPeopleMax, prefixId))
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.setAdapter(adapter)

        if (min > 0) {
            if (defaultCount > min) {
                val pos = defaultCount - min
                if (defaultCount > mPeopleMax) {
                    if (isShowMin) {
                        CommonConst.selectedPeopleAdult = mPeopleMax
                    }
                    spinner.setSelection(mPeopleMax - min)
                } else {
                    if (isShowMin) {
                        CommonConst.selectedPeopleAdult = defaultCount
                    }
                    spinner.setSelection(pos)
                }
            } else {
                if (isShowMin) {
                    CommonConst.selectedPeopleAdult = min
                }
                spinner.setSelection(0)
            }
        } else if (defaultCount > mPeopleMax) {
            if (isShowMin) {
                CommonConst.selectedPeopleAdult = mPeopleMax
            }
            spinner.setSelection(mPeopleMax - min)
        } else {
            if (isShowMin) {
                CommonConst.selectedPeopleAdult = defaultCount
            }
            spinner.setSelection(defaultCount - min)
        }
    }

    /**
     * Click handler; does nothing when no search dialog is open.
     */
    fun dismissSearchDialog(view: View) {
        if (this.mSearchDialog != null) {
            this.mSearchDialog!!.dismiss()
            this.mSearchDialog = null
        }
    }

    /**
     * Hides the soft keyboard only when a view holds focus, using that view's window token.
     */
    fun hideKeyboard() {
        val view = this.getCurrentFocus()
        if (view != null) {
            val imm: InputMethodManager? =
                (this.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            imm?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Starts LogoutActivity; nothing is cleared in this method.
     */
    fun logout() {
        val intent = Intent(this, LogoutActivity::class.java)
        startActivity(intent)
    }

    /**
     * 顔画像チェック（現在登録されている顔画像を返す）
     */
    fun checkFaceImage() : Bitmap?
    {
        // Face images need API 26 or later everywhere in this class; older devices always get
        // null. The SDK returns the registered image as an encoded string, which PhotoManager
        // decodes into a Bitmap.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }
        val res : String? = getCyphyAccessManager(this).checkFaceImage()
        if ( res != null ) {
            return PhotoManager.getBitmapFromEncodedString(res);
        }
        return null
    }

    /**
     * 顔画像チェック（base64 形式の顔画像）
     */
    private fun getFaceImageBase64() : String? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }
        var pict = this.checkFaceImage();
        if (pict != null) {
            val baos = ByteArrayOutputStream()
            // JPEG at quality 100, encoded with NO_WRAP so the Base64 has no line breaks and fits
            // inside the single-quoted src value used in the face-image scripts.
            pict.compress(Bitmap.CompressFormat.JPEG, 100, baos)
            val bytes = baos.toByteArray();
            val base64: String? = Base64.encodeToString(bytes, Base64.NO_WRAP)
            if ( base64 != null ) {
                return "data:image/jpeg;base64,"+base64;
            }
        }
        return null;
    }

    /**
     * 顔画像選択処理開始
     */
    fun selectFaceImage(func: (String) -> Unit) {
        // Registers a local receiver for the CyphySelectedFaceImage action before starting the
        // SDK's picker, so the result broadcast has a listener; the receiver is built with func.
        // Each call registers another receiver.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        val filter : IntentFilter = IntentFilter("CyphySelectedFaceImage")
        LocalBroadcastManager.getInstance(this).registerReceiver(CyphySelectedFaceImageReceiver(func), filter)
        getCyphyAccessManager(this).selectFaceImage(this)
    }

    /**
     * Suspends until the SDK answers and returns null on success or the get_failure text on either
     * failure. Existing custom data is loaded first and one booking row [number, hotel, telno,
     * mobile] is appended to its bookings array (a new array when absent); the face is then
     * registered under name with the combined list, and name is recorded for unregisterFace.
     */
    suspend fun registerFaceImage(name: String, number: String, hotel: String, telno: String, mobile: String): String? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null
        }
        return suspendCoroutine { continuation ->
            getCyphyAccessManager(this).loadCustomData(object : APICallback {
                override fun successBlock(response: JSONObject?) {
                    val bookings = response?.optJSONArray("bookings") ?: JSONArray()
                    bookings.put(JSONArray().put(number).put(hotel).put(telno).put(mobile))
                    getCyphyAccessManager(this@BaseActivity).registerFace(name, JSONObject().put("bookings", bookings), object : APICallback {
                        override fun successBlock() {
                            CommonUtil.addBookingName(this@BaseActivity, name)
                            continuation.resume(null)
                        }

                        override fun errorBlock() {
                            continuation.resume(getString(R.string.get_failure))
                        }
                    })
                }

                override fun errorBlock() {
                    continuation.resume(getString(R.string.get_failure))
                }
            })
        }
    }

    /**
     * With no registered face image, func(null) runs at once. After a successful unregister, one
     * loadCustomData call per stored booking name starts with UnregisterFaceSuccessCallback, the
     * name list is cleared, and func(null) runs without waiting for those calls; a failure passes
     * delete_failure. Below API 26 func is never called.
     */
    fun unregisterFace(func: (String?) -> Unit) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        if (getCyphyAccessManager(this).checkFaceImage() == null) {
            // 登録済みの顔画像がない場合
            func(null)
            return
        }

        getCyphyAccessManager(this).unregisterFace(object: APICallback {
            override fun successBlock() {
                val bookingNameList = CommonUtil.getBookingNameList(this@BaseActivity)
                for (name in bookingNameList) {
                    getCyphyAccessManager(this@BaseActivity).loadCustomData(UnregisterFaceSuccessCallback(this@BaseActivity, name))
                }
                CommonUtil.clearBookingName(this@BaseActivity);

                func(null)
            }

            override fun errorBlock() {
                func(getString(R.string.delete_failure))
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    //Firebase用のログ
    fun logClickEvent(clickEvent: String) {
        // Logs the Firebase event "click_event" with the label under the parameter CD_click_event.
        mFirebaseAnalytics.logEvent("click_event", Bundle().apply {
            this.putString("CD_click_event", clickEvent)
        })
    }

    fun setBadge(badgeWebView: WebView?) {
        // Posted through mHandler, so nothing happens if mHandler is null; the badge page is an
        // app asset shown over a transparent background.
        mHandler?.post {
            badgeWebView?.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent))
            badgeWebView?.loadUrl("file:///android_asset/badge/badge.html")
        }
    }

    /**
     * Empty hook that subclasses may override; nothing in this class calls it.
     */
    open fun afterCommonApi() {

    }
}
