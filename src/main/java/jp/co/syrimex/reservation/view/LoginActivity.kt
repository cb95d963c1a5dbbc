/*
 * Shows the login page in a WebView and, when next() runs, asks CommonModel.common for the current
 * state to see whether the user is now logged in. On success it loads member info through
 * MemberInfoModel, shows a success message, and after that message routes either to the URL passed
 * in the intent or to the member page of MainActivity. On failure it shows a failure message
 * instead. In both cases the activity finishes once the message callback runs.
 */
package jp.co.syrimex.reservation.view

import android.content.Intent
import android.os.Bundle
import android.view.View
import jp.co.syrimex.reservation.R
import jp.co.syrimex.reservation.api.CommonModel
import jp.co.syrimex.reservation.api.MemberInfoModel
import jp.co.syrimex.reservation.common.CommonConst
import jp.co.syrimex.reservation.common.CommonUtil

class LoginActivity : BaseActivity() {
    /**
     * URL to open after a successful login, read from the KEY_NEXT_URL extra; null means no
     * explicit target.
     */
    var mNext:String?= null
    /**
     * Used only when no next URL is set, to decide whether to open the member page of
     * MainActivity.
     */
    var isMyPage = false
    /**
     * Selects showWebView instead of CommonUtil.goNext for the next URL.
     */
    var isWebView = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mNext = intent.getStringExtra(KEY_NEXT_URL)
        isWebView = intent.getBooleanExtra(KEY_IS_WEBVIEW, false)

        setContentView(R.layout.activity_login)

        isMyPage = intent.getBooleanExtra("isMyPage", false)

        isRandParam = true
        // ログイン後の遷移先は MainActivity で開く
        isStart = true

        // WebView初期化
        mWebview = findViewById(R.id.webView)
        mBlindfolded = findViewById(R.id.blindfolded)
        mBlindfolded!!.visibility = View.GONE
        initWebView()
        clearCache()

        // 自動遷移
        var url = intent.getStringExtra("url")
        // A missing or empty "url" extra falls back to the login page for the current language, so
        // a language code of "en" gives a path ending in /en/login.
        if (url == null || url.length <= 0) {
            url = String.format("https://booking.example/%s/login", CommonUtil.getLanguageCode(this))
        }
        CommonUtil.loadWebView(this, mWebview, url)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    fun onSkip(view: View) {
        finish()
    }

    override fun next() {
        // The loading indicator and the dialogs below touch views, so each step is posted to the
        // UI thread whatever thread next() is called from.
        runOnUiThread {
            showLoading()
            CommonModel.instance.common(this, true) { common ->
                runOnUiThread {
                    // A null result, or any is_login value other than 1, takes the failure branch.
                    if (common != null && common.data?.is_login == 1) {
                        MemberInfoModel.instance.getMemberInfo(this) { memberInfo ->
                            dismissLoading()
                            this.showMessage(getString(R.string.login_success)) {
                                // The elvis branch runs when this let block yields null, which
                                // includes mNext being null.
                                mNext?.let { next ->
                                    if (isWebView) {
                                        this.showWebView(next)
                                    }
                                    else {
                                        CommonUtil.goNext(this, next)
                                    }
                                }
                                    ?:run {
                                        // Checks CommonConst.memberInfo rather than the memberInfo
                                        // callback parameter.
                                        if (isMyPage && CommonConst.memberInfo != null) {
                                            val intent = Intent(this, MainActivity::class.java)
                                            intent.putExtra("is_member_page", true)
                                            startActivity(intent)
                                        }
                                    }
                                // Runs after whichever routing branch was taken, so the login
                                // screen is never left on the back stack.
                                this.finish()
                            }

                        }
                    }else {
                        dismissLoading()
                        this.showMessage(getString(R.string.login_failure)) {
                            this.finish()
                        }
                    }
                }
            }
        }
    }

    fun onBack(view: View) {
        // Pops a fragment off the back stack first, and closes the activity only when none are
        // left.
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        }
        else {
            finish()
        }
    }

    fun onLogo(view: View) {
        showMyPage()
    }
}
