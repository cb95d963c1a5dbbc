package jp.co.syrimex.reservation

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.WebView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.PreferenceManager
import jp.co.syrimex.reservation.common.CommonConst
import jp.co.syrimex.reservation.common.CommonUtil
import jp.co.syrimex.reservation.common.SyriMexApplication
import jp.co.syrimex.reservation.view.BaseActivity
import jp.co.syrimex.reservation.view.FragmentJavaScriptInterface
import jp.co.syrimex.reservation.view.JavaScriptInterface
import jp.co.syrimex.reservation.view.LoginActivity
import jp.co.syrimex.reservation.view.LogoutActivity
import jp.co.syrimex.reservation.view.MainActivity
import jp.co.syrimex.reservation.view.WebViewActivity
import jp.co.syrimex.reservation.view.WebViewFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class WebViewLoginTest : AppTest() {

    /**
     * A getter, so each use reads the default shared preferences afresh.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    /** Starts [cls] as the current activity (the one the API client takes the token from), as the device does. */
    private fun <T : BaseActivity> start(cls: Class<T>, intent: Intent = Intent(app, cls)): T = controller(cls, intent).setup().get()

    /**
     * setBaseActivity runs on the built activity before setup, so onCreate already sees it as
     * current. setClass changes the intent that was passed in, so a started intent can be reused
     * to launch its own activity.
     */
    private fun <T : BaseActivity> controller(cls: Class<T>, intent: Intent) =
        Robolectric.buildActivity(cls, intent.setClass(app, cls)).also { SyriMexApplication.setBaseActivity(it.get()) }

    /**
     * Idling after the click runs whatever the button's handler posts, such as the next screen or
     * the next dialog.
     */
    private fun ok(dialog: AlertDialog, button: Int = DialogInterface.BUTTON_POSITIVE) {
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun launchTop(): MainActivity = start(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    /**
     * Only valid when the top activity's root fragment is a WebViewFragment whose web view has
     * already been made.
     */
    private fun webOf(activity: MainActivity): WebView = (activity.rootFragment as WebViewFragment).mWebview!!

    private fun loaded(web: WebView): String = shadowOf(web).lastLoadedUrl

    /** Waits for an activity [activity] starts that satisfies [match], skipping others. */
    private fun awaitStarted(activity: Activity, match: (Intent) -> Boolean): Intent {
        var found: Intent? = null
        val seen = ArrayList<Intent>()
        try {
            idleUntil {
                // Takes started intents off the queue until one matches, adding each to seen. When
                // the queue is empty, break ends the loop and idleUntil polls again. Intents that
                // do not match are used up, and those after the match stay queued.
                while (found == null) found = (shadowOf(activity).nextStartedActivity ?: break).also { seen += it }.takeIf(match)
                found != null
            }
        } catch (e: IllegalStateException) {
            // idleUntil signals its timeout with IllegalStateException, which becomes an assertion
            // that lists every intent seen.
            throw AssertionError("no such activity started; started: $seen")
        }
        return found!!
    }

    /** Waits for the message dialog showing [text]. */
    private fun awaitMessage(text: String): AlertDialog {
        var dialog: AlertDialog? = null
        idleUntil {
            // The newest AlertDialog that is still showing and has exactly this message wins, so
            // dialogs that are dismissed or older do not match.
            dialog = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull {
                it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text?.toString() == text
            }
            dialog != null
        }
        return dialog!!
    }

    /** A page's pending dialog answer: confirm() reports to [answers]; cancel() is recorded by the shadow. */
    private fun jsResult(answers: MutableList<Boolean>) = object : JsResult({ r -> answers += r.result }) {}

    /** Plays the login page: it sets the member's cookies (token, logged in) and finishes loading. */
    private fun playLogin(login: LoginActivity, token: String) {
        val web = login.mWebview!!
        // The cookies go on the URL the login page last loaded, so the app finds them when it
        // reads that page's cookies.
        val page = shadowOf(web).lastLoadedUrl
        CookieManager.getInstance().setCookie(page, "fixedToken=$token")
        CookieManager.getInstance().setCookie(page, "appLogin=1")
        // onPageFinished is called by hand because Robolectric loads no page. The app's reaction
        // to the new cookies starts here.
        shadowOf(web).webViewClient.onPageFinished(web, page)
    }

    private fun navItem(activity: BaseActivity, text: Int): View {
        val found = ArrayList<View>()
        // Matches on the localized label, so the locale set in the test decides which text is
        // searched for. first() throws if no drawer header view has that text.
        activity.mHeaderView!!.findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT)
        return found.first()
    }

    // ---- job 3: in-app web view ----

    @Test
    fun webViewAddsParamsAndPlaysThePage() {
        // commit() writes at once, so the launch below already reads rand_param "rp1".
        prefs.edit().putString("rand_param", "rp1").commit()
        val activity = start(MainActivity::class.java, Intent().putExtra("url", "https://go.reservation.jp/ja/plans?area=1"))
        val web = webOf(activity)
        // Traced: app_f=1 is added after the existing "area=1" with "&", and then rand_param=rp1
        // after it.
        assertEquals("https://go.reservation.jp/ja/plans?area=1&app_f=1&rand_param=rp1", loaded(web))

        // A link in the site is reloaded with app_f, then with rand_param, then left to the page.
        val client = shadowOf(web).webViewClient
        // Each override adds one parameter and reloads: first app_f=1, then, on the reloaded URL,
        // rand_param. Once both are present the client returns false and the web view loads the
        // page itself.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://go.reservation.jp/ja/hotel"))
        assertEquals("https://go.reservation.jp/ja/hotel?app_f=1", loaded(web))
        assertTrue(client.shouldOverrideUrlLoading(web, loaded(web)))
        assertEquals("https://go.reservation.jp/ja/hotel?app_f=1&rand_param=rp1", loaded(web))
        assertFalse(client.shouldOverrideUrlLoading(web, loaded(web)))
        // rand_param goes only to the site's own hosts, and only over https.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://other.example/?from=go.reservation.jp&app_f=1"))
        assertFalse(client.shouldOverrideUrlLoading(web, "http://go.reservation.jp/ja/hotel?app_f=1"))

        // The page logs in: its fixedToken cookie becomes the app's token and common data is fetched with it.
        val page = "https://go.reservation.jp/ja/hotel?app_f=1&rand_param=rp1"
        // The fixedToken cookie on the finished page is read into the stored token, and the next
        // common call carries it.
        CookieManager.getInstance().setCookie(page, "fixedToken=member-token-1")
        client.onPageFinished(web, page)
        assertEquals("member-token-1", CommonUtil.getFixedToken(app))
        idleUntil { api.lastCall("common")?.token == "member-token-1" }

        // The page reports its rand_param through the JS interface: stored, and common data refreshed.
        val calls = api.calls.size
        (shadowOf(web).getJavascriptInterface("HtmlViewer") as FragmentJavaScriptInterface).getValue("rp-web-2")
        assertEquals("rp-web-2", CommonUtil.getRandParam(app))
        idleUntil { api.calls.drop(calls).any { it.endpoint == "common" } }

        // alert and confirm become dialogs that answer the page.
        val chrome = shadowOf(web).webChromeClient
        val answers = mutableListOf<Boolean>()
        // The alert's message becomes an app dialog. Pressing OK confirms the JsResult, which
        // records true.
        chrome.onJsAlert(web, page, "保存しました", jsResult(answers))
        ok(awaitMessage("保存しました"))
        assertEquals(listOf(true), answers)
        val confirm = jsResult(answers)
        chrome.onJsConfirm(web, page, "削除しますか？", confirm)
        // The negative button on the confirm dialog cancels the JsResult, so answers still holds
        // only the alert's true.
        ok(awaitMessage("削除しますか？"), DialogInterface.BUTTON_NEGATIVE)
        assertTrue(shadowOf(confirm).wasCancelled())

        // Back walks the web history first; [WebView]close leaves the page.
        shadowOf(web).setCanGoBack(true)
        activity.findViewById<View>(R.id.back).performClick()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        // An alert with this exact text is not shown: it finishes the activity.
        chrome.onJsAlert(web, page, "[WebView]close", jsResult(answers))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun webViewSendsOtherHostsAwayAndRefusesReceipts() {
        val activity = start(MainActivity::class.java, Intent().putExtra("url", "https://go.reservation.jp/ja/plans"))
        val web = webOf(activity)
        val client = shadowOf(web).webViewClient
        // Hosts other than the site's, and non-web schemes such as tel:, go out as ACTION_VIEW
        // with the same URI.
        for (url in listOf("https://advance.reservation.jp/inn/s_sp/rsv/a.aspx", "https://www.inn-group.example/otoku/", "tel:0312345678")) {
            assertTrue(client.shouldOverrideUrlLoading(web, url))
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(Uri.parse(url), intent.data)
        }
        // A receipt page is stopped inside the app: a message is shown and no activity is started.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www2.jtbbookandpay.com/FrontEnd/ReceiptIssueGet/ReceiptIssue?id=1"))
        awaitMessage(activity.getString(R.string.can_not_issue_receipts))
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        // A scheme that no app opens is dropped.
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(web, "unknown-app:open"))
        shadowOf(app).checkActivities(false)

        // A brand page asked for in the app opens in the browser and the empty screen closes.
        val brand = start(MainActivity::class.java, Intent().putExtra("url", "https://www.lodging-brand.example/"))
        assertEquals(Uri.parse("https://www.lodging-brand.example/"), shadowOf(brand).nextStartedActivity.data)
        assertTrue(brand.isFinishing)
    }

    @Test
    fun loadingOverlayEndsHiddenWhateverTheOrderOfCalls() {
        val activity = start(MainActivity::class.java, Intent().putExtra("url", "https://go.reservation.jp/ja/plans"))
        val fragment = activity.rootFragment as WebViewFragment
        val web = fragment.mWebview!!
        fun dialogShown() = ShadowDialog.getShownDialogs().any { it.isShowing }
        // The loading shown during launch must be gone first, so that later checks see only the
        // dialogs these steps show.
        idleUntil { !dialogShown() }

        // Without login, a page that sets the login cookie still ends its loading and blindfold.
        val page = "https://go.reservation.jp/ja/login/done"
        shadowOf(web).webViewClient.onPageStarted(web, page, null)
        CookieManager.getInstance().setCookie(page, "appLogin=1")
        // Even with no login, the finished page hides the blindfold and leaves no loading dialog.
        shadowOf(web).webViewClient.onPageFinished(web, page)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, fragment.mBlindfolded!!.visibility)
        assertFalse(dialogShown())

        // Shown twice, then dismissed before the shows ran: one dialog, and it goes.
        activity.showLoading()
        activity.showLoading()
        activity.dismissLoading()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialogShown())
        // Dismissed twice: no crash.
        activity.showLoading()
        shadowOf(Looper.getMainLooper()).idle()
        activity.dismissLoading()
        // A second dismiss with no dialog left must not throw, and leaves mLoadingDialog null.
        activity.dismissLoading()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, activity.mLoadingDialog)
    }

    @Test
    fun webViewLogoutCookieClearsTokenAndMyPageUrlOpensMyPage() {
        // The "ja" locale is stored before launch.
        prefs.edit().putString("locale_lang", "ja").commit()
        signIn("member-token-1")
        val activity = start(MainActivity::class.java, Intent().putExtra("url", "https://go.reservation.jp/ja/plans"))
        idleUntil { activity.isLogin() }
        val web = webOf(activity)
        val client = shadowOf(web).webViewClient

        // A my page URL on another host is not loaded in this web view: MainActivity is started
        // with is_member_page.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://booking.inn-group.example/ja/mypage/index"))
        assertTrue(awaitStarted(activity) { it.getBooleanExtra("is_member_page", false) }.component!!.className.endsWith("MainActivity"))

        val page = "https://go.reservation.jp/ja/logout/done"
        // appLogin=0 on a finished page logs the member out: the stored token is read back empty,
        // the page is reloaded, and common data is fetched with no token.
        CookieManager.getInstance().setCookie(page, "appLogin=0")
        val calls = api.calls.size
        client.onPageFinished(web, page)
        assertEquals("", CommonUtil.getFixedToken(app))
        idleUntil { loaded(web) == page }
        assertTrue(api.calls.drop(calls).any { it.endpoint == "common" && it.token == null })
        // The refreshed common data reports is_login 0, and the member info is cleared.
        assertEquals(0, CommonConst.commonData?.is_login)
        assertEquals(null, CommonConst.memberInfo)
    }

    @Test
    fun webViewActivityLoadsOrHandsToBrowser() {
        prefs.edit().putString("rand_param", "rp3").commit()
        val activity = start(WebViewActivity::class.java, Intent().putExtra("url", "https://go.reservation.jp/info"))
        // WebViewActivity adds the same app_f and rand_param to its start URL as the fragment
        // does.
        assertEquals("https://go.reservation.jp/info?app_f=1&rand_param=rp3", shadowOf(activity.mWebview).lastLoadedUrl)
        // Its links: rand_param only to the site's own hosts over https; a scheme that no app opens is dropped.
        val client = shadowOf(activity.mWebview).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(activity.mWebview, "https://go-inn.reservation.example/ja/?app_f=1"))
        assertEquals("https://go-inn.reservation.example/ja/?app_f=1&rand_param=rp3", shadowOf(activity.mWebview).lastLoadedUrl)
        assertFalse(client.shouldOverrideUrlLoading(activity.mWebview, "https://other.example/?from=go-inn.reservation.example&app_f=1"))
        assertFalse(client.shouldOverrideUrlLoading(activity.mWebview, "http://go-inn.reservation.example/ja/?app_f=1"))
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(activity.mWebview, "unknown-app:open"))
        shadowOf(app).checkActivities(false)

        // A start URL on another host is handed to the browser, and the activity finishes.
        val away = start(WebViewActivity::class.java, Intent().putExtra("url", "https://advance.reservation.jp/rsv"))
        assertEquals(Uri.parse("https://advance.reservation.jp/rsv"), shadowOf(away).nextStartedActivity.data)
        assertTrue(away.isFinishing)
    }

    // ---- job 2: drawer menu ----

    @Test
    fun guestDrawerOpensPagesLoginAndSwitchesLanguage() {
        // The "ja" locale fixes the localized labels and the "/ja/" paths checked below.
        prefs.edit().putString("locale_lang", "ja").commit()
        val activity = launchTop()
        idleUntil { CommonConst.commonData != null }
        activity.findViewById<View>(R.id.menu).performClick()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        idleUntil { drawer.computeScroll(); drawer.isDrawerOpen(Gravity.RIGHT) }

        // Each drawer item starts its own screen: the map for nearby hotels, the browser for the
        // official site, and a web page URL for the corporate login.
        navItem(activity, R.string.nav_nearby_hotels).performClick()
        awaitStarted(activity) { it.getBooleanExtra("is_map_page", false) }
        navItem(activity, R.string.nav_official_site).performClick()
        assertEquals(Uri.parse("https://www.inn-brand.example/"), awaitStarted(activity) { it.action == Intent.ACTION_VIEW }.data)
        activity.mHeaderView!!.findViewById<View>(R.id.corporation).performClick()
        assertEquals("https://go-inn.reservation.example/ja/closedLogin/corporate",
            awaitStarted(activity) { it.hasExtra("url") }.getStringExtra("url"))

        assertEquals(activity.getString(R.string.login), activity.mHeaderView!!.findViewById<TextView>(R.id.mypage).text.toString())
        activity.mHeaderView!!.findViewById<View>(R.id.mypage).performClick()
        awaitStarted(activity) { it.component?.className?.endsWith("LoginActivity") == true }

        // The language spinner's position 2 stores "en" and restarts MainActivity with
        // FLAG_ACTIVITY_CLEAR_TOP.
        activity.mHeaderView!!.findViewById<Spinner>(R.id.language).setSelection(2)
        val restart = awaitStarted(activity) { it.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 }
        assertEquals("en", CommonUtil.getLanguageCode(app))
        assertTrue(restart.component!!.className.endsWith("MainActivity"))
    }

    @Test
    fun memberDrawerOpensMyPageLogoutAndWithdraw() {
        prefs.edit().putString("locale_lang", "ja").commit()
        signIn("member-token-1")
        val activity = launchTop()
        val header = activity.mHeaderView!!
        // The header label changes to my page once the member's sign-in is seen, so the waits
        // below run against the member menu.
        idleUntil { header.findViewById<TextView>(R.id.mypage).text.toString() == activity.getString(R.string.my_page) }

        header.findViewById<View>(R.id.logout).performClick()
        awaitStarted(activity) { it.component?.className?.endsWith("LogoutActivity") == true }
        header.findViewById<View>(R.id.withdraw).performClick()
        assertEquals("https://go-inn.reservation.example/ja/mypage/unsubscribe", awaitStarted(activity) { it.hasExtra("url") }.getStringExtra("url"))
        header.findViewById<View>(R.id.mypage).performClick()
        awaitStarted(activity) { it.getBooleanExtra("is_member_page", false) }
    }

    // ---- job 4: login, registration, logout ----

    @Test
    fun loginPageLogsInAndOpensMyPage() {
        prefs.edit().putString("locale_lang", "ja").commit()
        // With isMyPage set, a successful login goes on to the member page.
        val activity = start(LoginActivity::class.java, Intent().putExtra("isMyPage", true))
        val web = activity.mWebview!!
        val page = "https://booking.example/ja/login"
        assertEquals(page, shadowOf(web).lastLoadedUrl)

        (shadowOf(web).getJavascriptInterface("HtmlViewer") as JavaScriptInterface).getValue("rp-login")
        assertEquals("rp-login", CommonUtil.getRandParam(app))
        playLogin(activity, "member-token-1")
        assertEquals("member-token-1", CommonUtil.getFixedToken(app))

        // The success message comes after the member info has been fetched for the new token, so
        // the member id asserted below is already in place.
        ok(awaitMessage(activity.getString(R.string.login_success)))
        assertEquals("SM00012345", CommonConst.memberInfo?.member_info?.ssm_member_id)
        awaitStarted(activity) { it.getBooleanExtra("is_member_page", false) }
        // Once the member page has started, LoginActivity finishes.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun unknownTokenEndsInLoginFailure() {
        val activity = start(LoginActivity::class.java)
        // The token "nobody" ends in the failure message, the activity finishes, and no member
        // info is kept.
        playLogin(activity, "nobody")
        ok(awaitMessage(activity.getString(R.string.login_failure)))
        assertTrue(activity.isFinishing)
        assertEquals(null, CommonConst.memberInfo)
    }

    @Test
    fun registrationOpensSignupAndLogoutShowsLogoutPage() {
        prefs.edit().putString("locale_lang", "ja").commit()
        val top = launchTop()
        val right = top.findViewById<TextView>(R.id.right_button_text)
        idleUntil { right.text.toString() == top.getString(R.string.member_regist) }
        // For a guest, the right header button opens LoginActivity. Launched with that same
        // intent, it loads the signup page instead of the login page.
        top.findViewById<View>(R.id.right_button).performClick()
        val regist = awaitStarted(top) { it.component?.className?.endsWith("LoginActivity") == true }
        val login = start(LoginActivity::class.java, regist)
        assertEquals("https://go-inn.reservation.example/ja/signup", shadowOf(login.mWebview).lastLoadedUrl)

        val logout = start(LogoutActivity::class.java)
        // The logout page is loaded by a WebViewFragment in the container rather than by the
        // activity's own web view.
        val fragment = logout.supportFragmentManager.findFragmentById(R.id.container) as WebViewFragment
        assertEquals("https://booking.example/ja/logout", shadowOf(fragment.mWebview).lastLoadedUrl)
    }

    // ---- job 11: deep links ----

    @Test
    fun deepLinksOpenTheirPages() {
        prefs.edit().putString("locale_lang", "ja").commit()
        signIn("member-token-1")
        // A member opening a link with is_check_login=true goes straight to the page, and that
        // parameter is taken out of the URL while c=7 stays.
        val controller = controller(MainActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("https://go.reservation.jp/ja/campaign?is_check_login=true&c=7"))).setup()
        val activity = controller.get()
        assertEquals("https://go.reservation.jp/ja/campaign?c=7", awaitStarted(activity) { it.hasExtra("url") }.getStringExtra("url"))

        // A coupon link as the ticket's next URL opens number entry with the ticket filled.
        CommonUtil.goNext(activity, "https://go-syrimex.reservation.jp/ja/mypage/point/useSsmCoupon?ticket_number=PMS-2026-0001")
        assertEquals("PMS-2026-0001", awaitStarted(activity) { it.getBooleanExtra("is_input_number_page", false) }.getStringExtra("ticket_no"))

        // syrimex://mypage through onNewIntent: My page once the top screen is back.
        controller.newIntent(Intent().putExtra("deep_link", "syrimex://mypage"))
        idleUntil { BaseActivity.isShowMyPage }
        controller.pause().resume()
        awaitStarted(activity) { it.getBooleanExtra("is_member_page", false) }

        // syrimex://top as intent data: common data fetched, then the top screen reloaded.
        val before = api.calls.size
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("syrimex://top")))
        idleUntil { api.calls.drop(before).count { it.endpoint == "common" && it.params["is_top"] == 1.0 } >= 2 }
        assertFalse(activity.isFinishing)

        // A coupon link as intent data opens number entry once, not also the web view as the deep link.
        val coupon = start(MainActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("https://go-syrimex.reservation.jp/ja/mypage/point/useSsmCoupon?ticket_number=PMS-2026-0003")))
        val seen = ArrayList<Intent>()
        // Drains every started intent into seen until number entry shows up. The idle and second
        // drain that follow catch any intent started later.
        idleUntil { generateSequence { shadowOf(coupon).nextStartedActivity }.toCollection(seen).any { it.getBooleanExtra("is_input_number_page", false) } }
        shadowOf(Looper.getMainLooper()).idle()
        generateSequence { shadowOf(coupon).nextStartedActivity }.toCollection(seen)
        // No intent with a url extra means the coupon link did not also open in the web view.
        assertFalse(seen.any { it.hasExtra("url") })
    }

    @Test
    fun loginFirstDeepLinkGoesThroughLogin() {
        val activity = start(MainActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("https://go.reservation.jp/ja/campaign?is_check_login=true&c=7")))
        // For a guest, the link goes to LoginActivity, with the cleaned URL as KEY_NEXT_URL and
        // KEY_IS_WEBVIEW true.
        val login = awaitStarted(activity) { it.component?.className?.endsWith("LoginActivity") == true }
        assertEquals("https://go.reservation.jp/ja/campaign?c=7", login.getStringExtra(BaseActivity.KEY_NEXT_URL))
        assertTrue(login.getBooleanExtra(BaseActivity.KEY_IS_WEBVIEW, false))

        // A ticket URL from this host also goes through login, carrying the ticket URL as the next
        // URL.
        CommonUtil.goNext(activity, "https://advance.reservation.jp/syrimex/s_sp/rsv/pnt_give_redirect.aspx?ticketno=PMS-2026-0002")
        val ticketLogin = awaitStarted(activity) { it.getStringExtra(BaseActivity.KEY_NEXT_URL)?.contains("PMS-2026-0002") == true }

        // After the login the next URL opens: a page in the web view, a ticket URL in number entry.
        val toWeb = start(LoginActivity::class.java, login)
        playLogin(toWeb, "member-token-2")
        ok(awaitMessage(toWeb.getString(R.string.login_success)))
        // After success, the next URL opens as a web page and the login screen finishes.
        assertEquals("https://go.reservation.jp/ja/campaign?c=7", awaitStarted(toWeb) { it.hasExtra("url") }.getStringExtra("url"))
        assertTrue(toWeb.isFinishing)

        // Logged out again (no token, no common data), the ticket link's login opens number entry.
        CommonUtil.setFixedToken(app)
        CommonConst.commonData = null
        val toTicket = start(LoginActivity::class.java, ticketLogin)
        playLogin(toTicket, "member-token-2")
        ok(awaitMessage(toTicket.getString(R.string.login_success)))
        // This time the next URL is a ticket link, so number entry starts with the ticket filled
        // in rather than a web page.
        assertEquals("PMS-2026-0002", awaitStarted(toTicket) { it.getBooleanExtra("is_input_number_page", false) }.getStringExtra("ticket_no"))
        assertTrue(toTicket.isFinishing)
    }
}
