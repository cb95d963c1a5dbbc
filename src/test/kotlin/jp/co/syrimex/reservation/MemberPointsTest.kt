/*
 * Drives the member screens of both the top MainActivity and the
 * MyPageActivity/InputNumberActivity pair against the fake server: My page content, the check-out
 * declaration switch, the passport dialog, and giving points by a scanned or typed ticket. Each
 * test signs in, opens screens the way a user taps through them, and follows the intents each
 * screen starts by building the next activity from them. Dialogs are found by a view id they
 * contain rather than by type, and `settle` waits until the fake server has seen no new call for a
 * while. The `top` controller set in `launchTop` must exist before `scan`, which resumes it after
 * the reader finishes.
 */
package jp.co.syrimex.reservation

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import java.time.LocalDate
import jp.co.syrimex.reservation.api.CheckoutDeclareModel
import jp.co.syrimex.reservation.api.QrLotoModel
import jp.co.syrimex.reservation.common.CommonConst
import jp.co.syrimex.reservation.common.CommonUtil
import jp.co.syrimex.reservation.view.InputNumberActivity
import jp.co.syrimex.reservation.view.MainActivity
import jp.co.syrimex.reservation.view.MyPageActivity
import jp.co.syrimex.reservation.view.QrReadActivity
import jp.co.syrimex.reservation.view.WebViewFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Jobs 5-7: My page and the check-out declaration, My passport, points by ticket (QR scan, number entry). */
@RunWith(RobolectricTestRunner::class)
class MemberPointsTest : AppTest() {

    /**
     * The ticket number sits in the `ticket_number` query parameter; it is worth 500 points,
     * taking member-token-1 from 12,800 to 13,300.
     */
    private val couponUrl = "https://go-syrimex.reservation.jp/ja/mypage/point/useSsmCoupon?ticket_number=PMS-2026-0001"
    /**
     * Kept as a controller, not an activity, so `scan` and the return test can pause and resume
     * the top screen.
     */
    private lateinit var top: ActivityController<MainActivity>

    @Before
    fun fixToday() {
        // Clears the stored ticket that the ticket tests expect to be null after points are given.
        MainActivity.pmsTicket = null
        // Pins the fake server's date so expiry and reservation answers stay the same each run.
        api.today = LocalDate.of(2026, 12, 1)
    }

    // ---- the app as the user drives it ----
    private fun launchTop(token: String, lang: String = "ja"): MainActivity {
        signIn(token)
        CommonUtil.setLanguageCode(app, lang)
        top = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        val a = top.get()
        // The ticket menu is enabled only after member data has loaded, which is what the ticket
        // tests need.
        idleUntil { CommonConst.memberInfo != null && a.findViewById<View>(R.id.menu_ticket).isEnabled }
        return a
    }

    private fun startedIntent(from: Activity, match: (Intent) -> Boolean): Intent {
        var found: Intent? = null
        idleUntil {
            // Drains the started-activity queue: non-matching intents are dropped, and when the
            // queue is empty the outer wait retries.
            while (found == null) { val i = shadowOf(from).nextStartedActivity ?: break; if (match(i)) found = i }
            found != null
        }
        return found!!
    }

    private fun <T : Activity> start(cls: Class<T>, intent: Intent): T = Robolectric.buildActivity(cls, intent).setup().get()

    /** The MainActivity that [from] started with the boolean [extra] (is_member_page, is_input_number_page). */
    private fun mainStartedBy(from: Activity, extra: String) = start(MainActivity::class.java, startedIntent(from) { it.getBooleanExtra(extra, false) })

    private fun openMyPage(token: String, lang: String = "ja", before: (MainActivity) -> Unit = {}): MainActivity {
        val a = launchTop(token, lang).also(before)
        a.findViewById<View>(R.id.left_button).performClick()
        // The My page fires several calls; waiting for quiet keeps their late answers from landing
        // mid-assertion.
        return mainStartedBy(a, "is_member_page").also { settle() }
    }

    private fun openTicketChoice(a: MainActivity, choice: Int) {
        a.findViewById<View>(R.id.menu_ticket).performClick()
        // The choice dialog is found by the very button id that is then clicked.
        dialogWith(choice).findViewById<View>(choice)!!.performClick()
    }

    private fun openInputNumber(a: MainActivity): MainActivity {
        openTicketChoice(a, R.id.input_number)
        return mainStartedBy(a, "is_input_number_page")
    }

    // ---- what the user sees ----
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Dialog.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    /**
     * `getShownDialogs` also lists dialogs already closed, hence the filter.
     */
    private fun shown() = ShadowDialog.getShownDialogs().filter { it.isShowing }
    /**
     * Compares the resource the icon drawable was built from, not its pixels.
     */
    private fun rankIcon(v: ImageView) = shadowOf(v.drawable).createdFromResId

    private fun dialogWith(id: Int): Dialog {
        idleUntil { shown().any { it.findViewById<View>(id) != null } }
        // The newest matching dialog, in case an earlier one with the same view is still up.
        return shown().last { it.findViewById<View>(id) != null }
    }

    /** Waits for the message dialog, returns its text and confirms it. */
    private fun confirmMessage(): String {
        // Custom-layout dialogs have no message view, so only AlertDialogs with text count.
        val isMessage = { d: Dialog -> d.findViewById<TextView>(android.R.id.message)?.text?.isNotEmpty() == true }
        idleUntil { shown().any(isMessage) }
        val d = shown().last(isMessage) as AlertDialog
        val text = d.text(android.R.id.message)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits for the dialog to close so the next `confirmMessage` cannot find it again.
        idleUntil { !d.isShowing }
        return text
    }

    /** Lets the calls the screens started finish (no new call for a while), as a user's pause would. */
    private fun settle() {
        var last = -1; var quiet = 0
        // Counts polls with an unchanged call count; 10 in a row in a row end the wait, and any
        // new call resets the count to 0.
        idleUntil { if (api.calls.size == last) quiet++ else { last = api.calls.size; quiet = 0 }; quiet >= 10 }
    }

    private fun loadedPage(a: MainActivity): String? {
        // Web pages open as the root fragment of the MainActivity passed in, replacing its
        // content.
        idleUntil { a.rootFragment is WebViewFragment }
        return shadowOf(a.rootFragment!!.requireView().findViewById<WebView>(R.id.webView)).lastLoadedUrl
    }

    private fun decodeQr(v: ImageView): String {
        val bmp = (v.drawable as BitmapDrawable).bitmap
        // Copies the whole bitmap row by row into an ARGB array, which is the format
        // RGBLuminanceSource reads.
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))).text
    }

    private fun scan(text: String) {
        val reader = start(QrReadActivity::class.java, startedIntent(top.get()) { it.component?.className == QrReadActivity::class.java.name })
        val view = reader.findViewById<DecoratedBarcodeView>(R.id.qr_view).barcodeView
        // The scanner's callback is private; reading it by reflection lets the test hand in a
        // decoded result without a camera.
        val callback = BarcodeView::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(view) as BarcodeCallback
        callback.barcodeResult(BarcodeResult(Result(text, null, null, BarcodeFormat.QR_CODE), null))
        // Handing over a result closes the reader screen at once.
        assertTrue(reader.isFinishing)
        // The top screen must go through pause and resume before the scanned ticket turns into
        // points in these tests.
        top.pause().resume()
    }

    private fun reserveRows(page: MainActivity) = page.findViewById<LinearLayout>(R.id.reserve_list).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }

    // ---- Job 5: My page ----
    @Test
    fun myPageFromTopShowsMemberPointsRankReservationsAndLoto() {
        val page = openMyPage("member-token-1")
        idleUntil { page.findViewById<View>(R.id.loto_start_button).visibility == View.VISIBLE }
        assertEquals("山田 太郎", page.text(R.id.name))
        assertEquals("SM00012345", page.text(R.id.member_id))
        assertEquals("12,800ポイント", page.text(R.id.point_status))
        assertEquals("2027/03/31に1,500ポイントが失効します。", page.text(R.id.point_message))
        assertEquals("ゴールド", page.text(R.id.rank_status))
        // Gold rank; member-token-3 below shows the bronze icon instead.
        assertEquals(R.mipmap.ic_rank_gld, rankIcon(page.findViewById(R.id.icon_rank)))
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.badge).visibility)

        page.findViewById<View>(R.id.rankup_message_area).performClick()
        val rank = dialogWith(R.id.current_term_stay_counts)
        assertEquals("18", rank.text(R.id.current_term_stay_counts))
        assertEquals(R.mipmap.ic_rank_gld, rankIcon(rank.findViewById(R.id.next_rank_icon)))
        rank.findViewById<View>(R.id.close_button)!!.performClick()

        page.findViewById<View>(R.id.loto_start_button).performClick()
        val loto = page.findViewById<WebView>(R.id.qrLotoWebView)
        idleUntil { shadowOf(loto).lastLoadedUrl?.startsWith("file:///android_asset/qr_loto/desc.html") == true }

        // Rows are matched by their label text, since the list mixes label rows, spacers and
        // reservation rows.
        val next = reserveRows(page).first { it.findViewById<TextView>(R.id.date_label)?.text?.toString() == "次回のご予約" }
        assertEquals("シリメックスイン 新宿", next.findViewById<TextView>(R.id.name_text).text.toString())
        assertEquals("2029/03/14", next.findViewById<TextView>(R.id.date_text).text.toString())
        assertTrue(reserveRows(page).any { it.findViewById<TextView>(R.id.name_text)?.text?.toString() == "シリメックスイン 梅田" })
        next.performClick()
        // The next reservation opens the reservations page with `displaytype=1`; a past row uses
        // 2.
        assertEquals("https://booking.inn-chain.example/ja/mypage/reservations?displaytype=1", loadedPage(page))
    }

    @Test
    fun myPageInEnglishShowsExpiryFormLotoResultAndPastListRow() {
        // Two draws of member-token-3 (loto_rule "lose") leave no loto points and a result.
        val page = openMyPage("member-token-3", "en") { a ->
            repeat(2) { var done = false; QrLotoModel.getInstance().qrLoto(a) { done = true }; idleUntil { done } }
        }
        idleUntil { page.findViewById<View>(R.id.loto_result_area).visibility == View.VISIBLE }
        assertEquals("QR Loto: No luck this time", page.text(R.id.loto_result_text))
        assertEquals(View.GONE, page.findViewById<View>(R.id.loto_start_button).visibility)
        assertEquals("2,400 points", page.text(R.id.point_status))
        assertEquals("200 points will expire on January 31, 2027.", page.text(R.id.point_message))
        assertEquals(R.mipmap.ic_rank_brz, rankIcon(page.findViewById(R.id.icon_rank)))
        assertFalse(reserveRows(page).any { it.findViewById<TextView>(R.id.date_label)?.text?.toString() == "Last reservation" })
        // Picks the first reservation row without a date label, skipping Space spacers.
        reserveRows(page).first { it.findViewById<View>(R.id.date_label) == null && it !is android.widget.Space }.performClick()
        assertEquals("https://booking.inn-chain.example/en/mypage/reservations?displaytype=2", loadedPage(page))
    }

    @Test
    fun myPageWithoutNextReservationOffersSearch() {
        val page = openMyPage("member-token-2")
        idleUntil { page.findViewById<View>(R.id.information).visibility == View.VISIBLE }
        assertEquals("Emily Clark", page.text(R.id.name))
        // A member with nothing to show hides every one of these areas.
        for (id in listOf(R.id.point_message_area, R.id.loto_start_button, R.id.loto_result_area, R.id.checkoutDeclare, R.id.badge)) {
            assertEquals(View.GONE, page.findViewById<View>(id).visibility)
        }
        val past = reserveRows(page).first { it.findViewById<TextView>(R.id.date_label)?.text?.toString() == "前回のご予約" }
        assertEquals("シリメックスイン 博多", past.findViewById<TextView>(R.id.name_text).text.toString())
        // Exactly one row offers a search, and it opens the search dialog, recognised by its
        // nearby button.
        reserveRows(page).mapNotNull { it.findViewById<View>(R.id.search_button) }.single().performClick()
        dialogWith(R.id.nearby_hotels)
    }

    @Test
    fun memberPageWithoutMemberDataShowsNothingAndPassportNeedsData() {
        // No one has signed in, so the member page gets common data but no member data.
        val page = start(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("is_member_page", true))
        idleUntil { CommonConst.commonData != null }
        assertEquals("", page.text(R.id.name))
        assertEquals(0, page.findViewById<ViewGroup>(R.id.reserve_list).childCount)
        page.showMyPassport()
        idleUntil { true }
        // Without member data the passport dialog is not shown at all.
        assertTrue(shown().none { it.findViewById<View>(R.id.member_id) != null })
    }

    @Test
    fun myPageActivityShowsMemberInfoOrTheFailure() {
        signIn("member-token-1")
        CommonUtil.setLanguageCode(app, "ja")
        val page = start(MyPageActivity::class.java, Intent(app, MyPageActivity::class.java))
        val history = page.findViewById<LinearLayout>(R.id.usageHistory)
        // Three children: index 0 is not a hotel row, and indexes 1 and 2 are the two stays
        // checked below.
        idleUntil { history.childCount == 3 }
        assertEquals("山田 太郎", page.text(R.id.name))
        assertEquals("12,800ポイント", page.text(R.id.point_status))
        assertEquals("2027/03/31に1,500ポイントが失効します。", page.text(R.id.point_message))
        assertEquals(listOf("シリメックスイン 梅田", "シリメックスイン 新宿"), (1..2).map { history.getChildAt(it).findViewById<TextView>(R.id.hotel_name).text.toString() })
        page.findViewById<View>(R.id.qr_area).performClick()
        val passport = dialogWith(R.id.customer_id)
        assertEquals("SM00012345", passport.text(R.id.customer_id))
        passport.findViewById<View>(R.id.close_btn_01)!!.performClick()
        page.findViewById<View>(R.id.checkoutDeclareHelp).performClick()
        val help = dialogWith(R.id.close)
        assertEquals("明日チェックアウトのご予約について、清掃不要を申告するとCO2削減にご協力いただけます。", help.text(R.id.message))
        help.findViewById<View>(R.id.close)!!.performClick()
        history.getChildAt(2).findViewById<View>(R.id.book_btn).performClick()
        // The book button opens that reservation's page by its reservation id, in a screen started
        // with a `url` extra.
        assertEquals("https://booking.inn-chain.example/ja/mypage/reservations/R20290314001",
            startedIntent(page) { it.hasExtra("url") }.getStringExtra("url"))

        api.shutdown()
        val failed = start(MyPageActivity::class.java, Intent(app, MyPageActivity::class.java))
        // Without any server answer the page shows the failure and then finishes.
        assertEquals(failed.getString(R.string.get_failure), confirmMessage())
        assertTrue(failed.isFinishing)
    }

    // ---- Job 5: check-out declaration ----
    @Test
    fun checkoutDeclarationTurnsOnAndOffWithHelp() {
        val page = openMyPage("member-token-1")
        val sw = page.findViewById<Switch>(R.id.checkoutDeclareSwitch)
        idleUntil { sw.isEnabled }
        assertEquals(View.VISIBLE, sw.visibility)
        assertFalse(sw.isChecked)
        assertEquals("明日のチェックアウトについて、清掃不要を申告できます。", page.text(R.id.checkoutDeclareStatusOff))

        page.findViewById<View>(R.id.checkoutDeclareHelp).performClick()
        val help = dialogWith(R.id.close)
        assertEquals(page.getString(R.string.checkout_declare_label), help.text(R.id.title))
        assertEquals("明日チェックアウトのご予約について、清掃不要を申告するとCO2削減にご協力いただけます。", help.text(R.id.message))
        help.findViewById<View>(R.id.close)!!.performClick()

        sw.performClick()
        assertEquals("清掃不要を申告しました。ご協力ありがとうございます。", confirmMessage())
        // On the fake server status 2 means declared and 1 not declared.
        assertEquals(2, api.checkoutDeclareStatusOf("member-token-1"))
        idleUntil { sw.isEnabled }
        assertTrue(sw.isChecked)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.checkoutDeclareStatusOn).visibility)
        assertEquals("清掃不要を申告済みです。", page.text(R.id.checkoutDeclareStatusOn))

        sw.performClick()
        assertEquals("清掃不要の申告を取り消しました。", confirmMessage())
        assertEquals(1, api.checkoutDeclareStatusOf("member-token-1"))
        idleUntil { sw.isEnabled }
        assertFalse(sw.isChecked)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.checkoutDeclareStatusOff).visibility)
    }

    @Test
    fun checkoutDeclarationRedrawsOnStaleStateAndShowsErrors() {
        val page = openMyPage("member-token-1")
        val sw = page.findViewById<Switch>(R.id.checkoutDeclareSwitch)
        idleUntil { sw.isEnabled }
        // Declared meanwhile elsewhere: the switch still shows off; turning it on only redraws.
        CheckoutDeclareModel.instance.checkoutDeclare(page, 1) { }
        idleUntil { CommonConst.commonData?.checkout_declare_status == 2 }
        sw.performClick()
        idleUntil { sw.isEnabled }
        assertTrue(sw.isChecked)
        assertEquals("清掃不要を申告済みです。", page.text(R.id.checkoutDeclareStatusOn))
        // The one call is the direct one; the switch click found the state already declared and
        // made no call.
        assertEquals(1, api.calls.count { it.endpoint == "checkoutDeclare" })

        // The session is gone: the server's error is shown and the switch goes back on.
        signIn("")
        sw.performClick()
        assertEquals("ログインしてください。", confirmMessage())
        idleUntil { sw.isEnabled }
        assertTrue(sw.isChecked)
        assertEquals(2, api.checkoutDeclareStatusOf("member-token-1"))

        // No answer at all: the app's own failure message.
        api.shutdown()
        sw.performClick()
        // With no answer at all the app shows its own declaration error and leaves the switch as
        // it was.
        assertEquals(page.getString(R.string.checkout_declare_api_error), confirmMessage())
        idleUntil { sw.isEnabled }
        assertTrue(sw.isChecked)
    }

    // ---- Job 6: My passport ----
    @Test
    fun myPassportFromTopScreenAndBottomMenu() {
        val a = launchTop("member-token-1")
        // Both buttons open the same passport dialog, checked once each and closed in between.
        for (button in listOf(R.id.right_button, R.id.menu_member)) {
            a.findViewById<View>(button).performClick()
            val passport = dialogWith(R.id.member_id)
            assertEquals("SM00012345", passport.text(R.id.member_id))
            // The QR is decoded from the dialog's rendered bitmap, so the check covers what a
            // scanner at the desk would read.
            assertEquals("SSM:SM00012345:7F3A", decodeQr(passport.findViewById(R.id.qr)!!))
            passport.findViewById<View>(R.id.close_button)!!.performClick()
            idleUntil { !passport.isShowing }
        }
    }

    // ---- Job 7: points by ticket ----
    @Test
    fun scannedTicketGivesPointsOnceOnReturn() {
        // Granting the camera up front keeps the permission request from blocking the reader.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        launchTop("member-token-1")
        openTicketChoice(top.get(), R.id.read_qr)
        scan(couponUrl)
        idleUntil { MainActivity.pmsTicket == null && api.pointsOf("member-token-1") == 13300 }
        assertEquals("PMS-2026-0001", api.lastCall("givePoint")?.params?.get("pms_ticket"))
        assertTrue(api.isTicketUsed("PMS-2026-0001"))
        top.pause().resume()
        // Runs once more after the second return so any extra call would be seen.
        idleUntil { true }
        // The ticket was cleared after the first use, so the second return gives nothing.
        assertEquals(1, api.calls.count { it.endpoint == "givePoint" })
    }

    @Test
    fun scannedTicketnoIsAcceptedAndUrlWithoutTicketFails() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        launchTop("member-token-1")
        openTicketChoice(top.get(), R.id.read_qr)
        // The `ticketno` parameter is accepted too; this ticket is worth 1,200, taking 12,800 to
        // 14,000.
        scan("https://advance.reservation.jp/syrimex/s_sp/rsv/pnt_give_redirect.aspx?ticketno=PMS-2026-0002")
        idleUntil { api.pointsOf("member-token-1") == 14000 }

        openTicketChoice(top.get(), R.id.read_qr)
        // A URL without a ticket fails before any point call, leaving the single earlier
        // `givePoint` call.
        scan("https://advance.reservation.jp/syrimex/s_sp/rsv/pnt_give_redirect.aspx?hotel=101")
        assertEquals(top.get().getString(R.string.get_failure), confirmMessage())
        assertNull(MainActivity.pmsTicket)
        assertEquals(1, api.calls.count { it.endpoint == "givePoint" })
    }

    @Test
    fun couponUrlOpensNumberEntryWithTheTicketThatGivesPoints() {
        signIn("member-token-1")
        // A view intent carrying the coupon URL makes the app open number entry with the ticket
        // already filled in.
        val a = start(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(couponUrl), app, MainActivity::class.java))
        val input = mainStartedBy(a, "is_input_number_page")
        assertEquals("PMS-2026-0001", input.text(R.id.number))
        input.findViewById<View>(R.id.regist_button).apply { assertTrue(isEnabled) }.performClick()
        val complete = dialogWith(R.id.close_button)
        assertEquals(13300, api.pointsOf("member-token-1"))
        complete.findViewById<View>(R.id.close_button)!!.performClick()
        idleUntil { input.isFinishing }
    }

    @Test
    fun enteredTicketErrorsShowMessageAndContactLink() {
        val input = openInputNumber(launchTop("member-token-1"))
        val number = input.findViewById<EditText>(R.id.number)
        val button = input.findViewById<View>(R.id.regist_button)
        assertFalse(button.isEnabled)
        button.performClick()
        // `performClick` calls the listener even on a disabled button, so the empty-number path
        // runs and shows the generic failure.
        assertEquals(input.getString(R.string.get_failure), confirmMessage())

        number.setText("PMS-0000-0000")
        assertTrue(button.isEnabled)
        button.performClick()
        // Server-side ticket errors use a separate dialog with the server's message and a contact
        // link.
        val unknown = dialogWith(R.id.contact_us)
        assertEquals("チケット番号が正しくありません。", unknown.text(R.id.error_message))
        unknown.findViewById<View>(R.id.close_btn_01)!!.performClick()

        number.setText("PMS-2025-9999")
        button.performClick()
        val used = dialogWith(R.id.contact_us)
        assertEquals("このチケットは既に使用されています。", used.text(R.id.error_message))
        // A used ticket leaves the points at their starting 12,800.
        assertEquals(12800, api.pointsOf("member-token-1"))
        used.findViewById<View>(R.id.contact_us)!!.performClick()
        // Inside MainActivity the contact link loads in its own web view; InputNumberActivity
        // below starts a screen with a `url` extra instead.
        assertEquals("https://www.inn-chain.example/contact/point.html", loadedPage(input))
    }

    @Test
    fun inputNumberActivityFromMyPageGivesPointsOrShowsError() {
        signIn("member-token-1")
        val page = start(MyPageActivity::class.java, Intent(app, MyPageActivity::class.java))
        idleUntil { page.text(R.id.name).isNotEmpty() }
        val items = ArrayList<View>()
        // The scan entry is found by its visible label, since the test does not look it up by id.
        page.window.decorView.findViewsWithText(items, page.getString(R.string.nav_point_scan), View.FIND_VIEWS_WITH_TEXT)
        items.first().performClick()
        dialogWith(R.id.input_number).findViewById<View>(R.id.input_number)!!.performClick()
        val input = start(InputNumberActivity::class.java, startedIntent(page) { it.component?.className == InputNumberActivity::class.java.name })
        val button = input.findViewById<View>(R.id.regist_button)
        assertFalse(button.isEnabled)

        input.findViewById<EditText>(R.id.number).setText("PMS-2025-9999")
        button.performClick()
        val error = dialogWith(R.id.contact_us)
        assertEquals("このチケットは既に使用されています。", error.text(R.id.error_message))
        error.findViewById<View>(R.id.contact_us)!!.performClick()
        assertEquals("https://www.inn-chain.example/contact/point.html", startedIntent(input) { it.hasExtra("url") }.getStringExtra("url"))
        error.findViewById<View>(R.id.close_btn_01)!!.performClick()

        input.findViewById<EditText>(R.id.number).setText("PMS-2026-0001")
        button.performClick()
        val complete = dialogWith(R.id.voucher)
        assertEquals(13300, api.pointsOf("member-token-1"))
        complete.findViewById<View>(R.id.close_btn_01)!!.performClick()
        // Closing the completion dialog finishes number entry at once.
        assertTrue(input.isFinishing)
    }
}
