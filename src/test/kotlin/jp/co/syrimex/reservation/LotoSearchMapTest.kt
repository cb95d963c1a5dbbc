/*
 * Drives three app features end to end under Robolectric against the fake server `api` inherited
 * from `AppTest`: the QR loto web page, the hotel search dialog, and the nearby-hotels map. The
 * loto page and the map page talk to the app in two ways. The test plays the page's side by
 * calling `onJsAlert` with the page's messages. It plays the answers to the app's scripts by
 * reading the last evaluated JavaScript and firing its callback. The helpers queue and poll the
 * main looper and the started-activity queue, so most steps wait with `idleUntil` rather than
 * assert at once.
 */
package jp.co.syrimex.reservation

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.database.DataSetObserver
import android.location.Location
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import jp.co.syrimex.reservation.common.CommonConst
import jp.co.syrimex.reservation.common.CommonUtil
import jp.co.syrimex.reservation.view.MainActivity
import jp.co.syrimex.reservation.view.MapViewActivity
import jp.co.syrimex.reservation.view.MapViewFragment
import jp.co.syrimex.reservation.view.WebViewFragment
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LotoSearchMapTest : AppTest() {

    /**
     * Builds the activity through its whole setup lifecycle; the default intent is the app's
     * launcher intent, as a user tapping the icon would send.
     */
    private fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /** Launches the top screen and waits until the common data is in (and, for a member, My page is offered). */
    private fun top(member: String? = null): MainActivity {
        // Signing in before launch lets the first common-data load see the member token.
        member?.let { signIn(it) }
        val activity = launch()
        val left = activity.findViewById<TextView>(R.id.left_button_text)
        val label = activity.getString(if (member != null) R.string.my_page else R.string.login)
        // Ready means the left button shows the expected label and the common data holds three
        // hotels, the number the fake server's data yields here.
        idleUntil { left.text.toString() == label && CommonConst.hotelListMap.size == 3 }
        return activity
    }

    /** The next activity [activity] started that [match]es (others, such as the permission request, are passed over). */
    private fun started(activity: Activity, match: (Intent) -> Boolean = { true }): Intent {
        var intent: Intent? = null
        // Each poll takes the next started intent off the queue and keeps it only if it matches,
        // so non-matching starts are dropped for good rather than left for a later call.
        idleUntil { intent = shadowOf(activity).nextStartedActivity?.takeIf(match); intent != null }
        return intent!!
    }

    /**
     * Casts the newest dialog, so callers must already know an AlertDialog is on top.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Waits for the app's message dialog, returns its text and confirms it with OK. */
    private fun confirmMessage(): String {
        // Waits for a shown AlertDialog with a non-empty message, which passes over dialogs built
        // from custom layouts such as the search dialog.
        idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.run { isShowing && !findViewById<TextView>(android.R.id.message)?.text.isNullOrEmpty() } == true }
        val text = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs what the OK click posted, such as closing the loto view, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
        return text
    }

    /**
     * Stands in for the page calling `alert(message)`; the app's chrome client reads these strings
     * as commands.
     */
    private fun alert(web: WebView, message: String) = web.webChromeClient!!.onJsAlert(web, "about:blank", message, null)

    /**
     * Empty rather than null, so equality and `startsWith` checks inside `idleUntil` can fail and
     * retry instead of throwing.
     */
    private fun lastUrl(web: WebView) = shadowOf(web).lastLoadedUrl ?: ""
    private fun lastJs(web: WebView) = shadowOf(web).lastEvaluatedJavascript ?: ""

    // ---------------------------------------------------------------- QR loto

    @Test
    fun myPageLotoWinPlaysRouletteThenWinPageAndCloseRefreshes() {
        // member-token-1 starts with 12,800 points, so the win of 100 below brings the total to
        // 12,900.
        val top = top("member-token-1")
        top.findViewById<View>(R.id.left_button).performClick()
        // The My page is a second MainActivity, told apart by its `is_member_page` extra.
        val myPage = launch(started(top) { it.hasExtra("is_member_page") })
        val start = myPage.findViewById<View>(R.id.loto_start_button)
        idleUntil { start.visibility == View.VISIBLE }
        start.performClick()

        val loto = myPage.findViewById<WebView>(R.id.qrLotoWebView)
        // The start button first loads the description page with a co2 value, and a script later
        // sets a different value (8, then 12) before the start button is shown.
        idleUntil { lastUrl(loto) == "file:///android_asset/qr_loto/desc.html?co2=8" }
        assertEquals(View.VISIBLE, loto.visibility)
        idleUntil { lastJs(loto) == "set_co2(12);show_start_button();" }

        alert(loto, "[loto]start")
        // The roulette pattern page is one of six for this member; member-token-3 below only ever
        // gets an even-numbered one.
        idleUntil { Regex("file:///android_asset/qr_loto/pattern_00[1-6]\\.html").matches(lastUrl(loto)) }
        idleUntil { lastJs(loto).startsWith("start_roulette(") }
        idleUntil { lastUrl(loto) == "file:///android_asset/qr_loto/win.html?point=100" }
        idleUntil { lastJs(loto) == "document.getElementById(\"party_target\").click();" }
        // Loto points left after the draw, read from the fake server's side rather than from the
        // screen.
        assertEquals(20, api.lotoPointsOf("member-token-1"))
        assertEquals(12900, api.pointsOf("member-token-1"))

        val commons = api.calls.count { it.endpoint == "common" }
        alert(loto, "[loto]close")
        idleUntil { loto.visibility == View.GONE }
        // Closing the loto must fetch common data again, which is where `qr_loto_result` comes
        // from.
        assertTrue(api.calls.count { it.endpoint == "common" } > commons)
        assertEquals(1, CommonConst.commonData?.qr_loto_result)

        alert(loto, "[loto]sdgs_link")
        assertEquals("https://www.inn-brand.example/sdgs/", started(myPage) { it.action == Intent.ACTION_VIEW }.dataString)
    }

    @Test
    fun lotoLoseShortOfPointsErrorAndNoAnswer() {
        val top = top("member-token-3")
        val loto = top.findViewById<WebView>(R.id.qrLotoWebView)
        // The loto can also be opened from the top screen's menu handler, without going through My
        // page.
        top.onQrLoto(top.findViewById(R.id.menu))
        idleUntil { lastUrl(loto) == "file:///android_asset/qr_loto/desc.html?co2=3" }

        alert(loto, "[loto]start")
        idleUntil { Regex("file:///android_asset/qr_loto/pattern_00[246]\\.html").matches(lastUrl(loto)) }
        idleUntil { lastUrl(loto) == "file:///android_asset/qr_loto/lose.html?point=0" }
        assertEquals(2400, api.pointsOf("member-token-3"))

        // Setting loto points to 5 is below the 10 the message names, so the app refuses before
        // drawing and hides the page.
        api.setLotoPoints("member-token-3", 5)
        alert(loto, "[loto]start")
        assertEquals("ロトポイントが足りません。（必要ポイント：10）", confirmMessage())
        assertEquals(View.GONE, loto.visibility)

        // Signed out meanwhile: the API's error message is shown.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("fixed_token").commit()
        // The token is gone, so the server answers with its own error text, which the app shows as
        // given.
        top.showQrLoto()
        alert(loto, "[loto]start")
        assertEquals("ログインしてください。", confirmMessage())
        assertEquals(View.GONE, loto.visibility)

        // With no server answer the app falls back to its own generic failure string.
        api.shutdown()
        top.showQrLoto()
        alert(loto, "[loto]start")
        assertEquals(top.getString(R.string.get_failure), confirmMessage())
        assertEquals(View.GONE, loto.visibility)
    }

    // ---------------------------------------------------------------- search dialog

    private fun keys(spinner: Spinner) = (0 until spinner.adapter.count).map { (spinner.adapter.getItem(it) as Pair<*, *>).first.toString() }
    /**
     * Spinner items are key/label pairs; tests select by label and check keys where the request
     * values matter.
     */
    private fun labels(spinner: Spinner) = (0 until spinner.adapter.count).map { (spinner.adapter.getItem(it) as Pair<*, *>).second.toString() }

    private fun select(spinner: Spinner, label: String) {
        // `indexOf` gives -1 for an unknown label, so a typo surfaces as a selection failure, not
        // a silent miss.
        spinner.setSelection(labels(spinner).indexOf(label))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun searchDialogHotelSearchOpensHotelUrl() {
        val top = top()
        top.findViewById<View>(R.id.menu_search).performClick()
        val d = dialog()
        val area = d.findViewById<Spinner>(R.id.area)!!
        val hotels = d.findViewById<Spinner>(R.id.hotels)!!
        assertEquals(listOf(top.getString(R.string.area), "関東（3）", "関西（3）", "九州（2）"), labels(area))
        // Search stays disabled until an area is chosen.
        assertTrue(!d.findViewById<View>(R.id.search_btn)!!.isEnabled)

        select(area, "関西（3）")
        // Choosing the second area label stores area code 2 globally, which the hotel list is
        // filtered by.
        assertEquals(2, CommonConst.selectedAreaCode)
        // Namba takes 2 to 6 rooms, so with one room it is left out.
        assertEquals(listOf("シリメックスイン 梅田", "シリメックスイン 京都駅前"), labels(hotels).drop(1))
        assertTrue(hotels.isEnabled)
        // Before a hotel is chosen the room spinner offers 6 choices; choosing Kyoto narrows it to
        // that hotel's 1 to 3.
        assertEquals(6, d.findViewById<Spinner>(R.id.rooms)!!.adapter.count)

        select(hotels, "シリメックスイン 京都駅前")
        assertEquals(203, CommonConst.selectedHotelCode)
        assertEquals(listOf("1", "2", "3"), keys(d.findViewById(R.id.rooms)!!))
        assertEquals(listOf("1", "2", "3"), keys(d.findViewById(R.id.people_adult)!!))
        assertEquals(listOf("0", "1", "2", "3"), keys(d.findViewById(R.id.people_ess)!!))
        val days = d.findViewById<Spinner>(R.id.days)!!
        assertEquals(30, days.adapter.count)
        // Index 1 of the 30-entry days spinner means 2 nights, as the checkout date built with 2
        // below shows; index 1 of adults means 2 adults.
        days.setSelection(1)
        d.findViewById<Spinner>(R.id.people_adult)!!.setSelection(1)
        shadowOf(Looper.getMainLooper()).idle()

        // The date runs from today to a year ahead.
        val today = LocalDate.now()
        assertEquals(today.toString(), d.findViewById<TextView>(R.id.datePicker)!!.text.toString())
        d.findViewById<View>(R.id.datePickerArea)!!.performClick()
        val picker = (ShadowDialog.getLatestDialog() as DatePickerDialog).datePicker
        val zone = ZoneId.systemDefault()
        assertEquals(today, Instant.ofEpochMilli(picker.minDate).atZone(zone).toLocalDate())
        assertEquals(today.plusYears(1), Instant.ofEpochMilli(picker.maxDate).atZone(zone).toLocalDate())
        // Dismiss without picking so the date stays today for the URL check.
        ShadowDialog.getLatestDialog().dismiss()

        d.findViewById<View>(R.id.search_btn)!!.performClick()
        val url = started(top) { it.hasExtra("url") }.getStringExtra("url")!!
        assertEquals("https://go-inn.reservation.example/ja/hotel/203/search?child1=0&child2=0&child3=0&child4=0&child5=0" +
            "&rooms=1&adults=2&child1=0&child2=0&children=0&checkin_date=${CommonUtil.getCheckinDateStr(today.toString())}" +
            "&checkout_date=${CommonUtil.getCheckoutDateStr(today.toString(), 2)}&children=0&dayuseFlg=0", url)
    }

    @Test
    fun searchDialogAreaSearchNoAreasAndNearby() {
        val top = top()
        top.onSearch(top.findViewById(R.id.menu))
        var d = dialog()
        select(d.findViewById(R.id.area)!!, "九州（2）")
        d.findViewById<View>(R.id.search_btn)!!.performClick()
        val url = started(top) { it.hasExtra("url") }.getStringExtra("url")
        // An area-only search goes to the language root with the area key as `area=3` and only a
        // check-in date.
        assertEquals("https://go-inn.reservation.example/" + CommonUtil.getLanguageCode(app) + "?child1=0&child2=0&child3=0&child4=0&child5=0&rooms=1&adults=1" +
            "&child1=0&child2=0&children=0&checkin=" + CommonUtil.getTodayStr() + "&area=3", url)

        top.findViewById<View>(R.id.menu_search).performClick()
        d = dialog()
        d.findViewById<View>(R.id.nearby_hotels)!!.performClick()
        assertTrue(started(top) { it.hasExtra("is_map_page") }.getBooleanExtra("is_map_page", false))

        // With no area data the search menu shows the failure message instead of the dialog.
        CommonConst.area = null
        top.findViewById<View>(R.id.menu_search).performClick()
        assertEquals(top.getString(R.string.get_failure), confirmMessage())
    }

    // ---------------------------------------------------------------- nearby hotels map

    private fun <T> field(owner: Any, name: String): T {
        // Reflection on the object's own class only, so the field must be declared there and not
        // in a superclass.
        val f = owner.javaClass.getDeclaredField(name)
        f.isAccessible = true
        @Suppress("UNCHECKED_CAST")
        return f.get(owner) as T
    }

    private fun locate(owner: Any, lat: Double, lng: Double) {
        val location = Location("fused").apply { latitude = lat; longitude = lng }
        // Feeds one fix straight to the private location callback, standing in for the fused
        // location provider.
        field<LocationCallback>(owner, "mLocationCallback").onLocationResult(LocationResult.create(listOf(location)))
    }

    /**
     * The map page reports the end of a pan with a `moveEnd:` JSON; hotelId 0 means a plain pan,
     * and a hotel's id is a pin tap.
     */
    private fun pan(web: WebView, hotelId: Long, lat: Double, lng: Double) =
        alert(web, "moveEnd:{\"hotelId\":$hotelId,\"lat\":$lat,\"lng\":$lng}")

    /** Plays the page's answers to the script calls the app chains through their callbacks. */
    private fun answerScript(web: WebView, script: String) {
        // Checks the app is waiting on exactly this script before answering, which pins the order
        // of the chain.
        assertEquals(script, lastJs(web))
        // `"null"` is the JSON value the page's script returns; firing the callback lets the app
        // issue its next script.
        shadowOf(web).lastEvaluatedJavascriptCallback!!.onReceiveValue("null")
    }

    @Test
    fun nearbyMapListsHotelsAroundLocation() {
        val top = top()
        top.findViewById<View>(R.id.menu_search).performClick()
        dialog().findViewById<View>(R.id.nearby_hotels)!!.performClick()
        val map = launch(started(top) { it.hasExtra("is_map_page") })
        val fragment = map.supportFragmentManager.fragments.filterIsInstance<MapViewFragment>().single()
        val web = fragment.mView!!.findViewById<WebView>(R.id.webView)
        val signature = api.signatureFor("/v1/YOUR_MAP_CLIENT_ID/mapscript?host=##host_name##")
        // The map HTML is loaded as data; it must carry the signature the fake server computes for
        // this script path.
        idleUntil { shadowOf(web).lastLoadData?.data?.contains("signature=$signature") == true }
        // In the MapViewActivity test the location arrives before the page finishes and the same
        // script follows, so these two steps may come in either order.
        web.webViewClient.onPageFinished(web, "about:blank")

        // The device reports Umeda; the page pans there and reports the pan's end.
        locate(fragment, 34.7025, 135.4959)
        // Coordinates go to the page as strings in single quotes.
        assertEquals("addNowPosition('34.7025', '135.4959')", lastJs(web))
        pan(web, 0, 34.7025, 135.4959)
        val list = fragment.mView!!.findViewById<ListView>(R.id.listView)
        idleUntil { list.adapter?.count == 2 }
        val first = api.lastCall("getFacilityListByLocation")!!.params
        // The first search after a fix asks with range `all` and `is_first` 1.0; later searches
        // send the chosen km and 0.0.
        assertEquals(listOf(34.7025, 135.4959, "all", 1.0), listOf(first["lat"], first["lon"], first["range"], first["is_first"]))
        val range = fragment.mView!!.findViewById<Spinner>(R.id.range)
        assertEquals(listOf("1km", "3km", "5km", "10km", "30km"), labels(range))
        // The range spinner selects the server's default range when it matches one of its choices.
        assertEquals("5km", (range.selectedItem as Pair<*, *>).second)
        assertEquals(View.GONE, fragment.mView!!.findViewById<View>(R.id.blindfolded).visibility)
        // Pins are added for every hotel found; the Namba pin script is the last one evaluated.
        assertTrue(lastJs(web).startsWith("addHotelPin(202, \"シリメックスイン なんば\", '34.6654', '135.5013')"))

        val row = list.adapter.getView(0, null, list)
        assertEquals("シリメックスイン 梅田", row.findViewById<TextView>(R.id.name).text.toString())
        assertEquals("〒530-0001\n大阪府大阪市北区梅田3-1-1\n06-1234-0201", row.findViewById<TextView>(R.id.address).text.toString())
        val calendar = row.findViewById<WebView>(R.id.webView)
        // Each row's calendar web view loads a week-stock page for that hotel with today's date,
        // the stays and the number of adults.
        val calendarUrl = "https://booking.example/${CommonUtil.getLanguageCode(app)}/sphAppWebView/stockWeekCalender?facility_id=201&checkin=${CommonUtil.getTodayStr()}&stays=1&adults=1"
        assertEquals(calendarUrl, lastUrl(calendar))
        // The loaded calendar is kept as the page gave it, and shown again on its own address.
        calendar.webViewClient.onPageFinished(calendar, calendarUrl)
        val page = "<!DOCTYPE html><html><a href=\"plan?d=1\" onclick='go(\"a\\\\b\")'>1</a>\n</html>"
        // The page's HTML comes back JSON-quoted; quotes of both kinds and a doubled backslash
        // check that the app undoes the JSON escaping exactly.
        shadowOf(calendar).lastEvaluatedJavascriptCallback!!.onReceiveValue(JSONObject.quote(page))
        // A freshly built row gets the cached HTML with the calendar URL as base, so it does not
        // load again from the network.
        val again = shadowOf(list.adapter.getView(0, null, list).findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL
        assertEquals(listOf(calendarUrl, page), listOf(again.baseUrl, again.data))

        // A pin tap selects its row; the row's select button moves the map back to its hotel.
        pan(web, 202, 34.6654, 135.5013)
        // A pan with a hotel id highlights that hotel's pin.
        assertEquals("changeHotelPin(202, true)", lastJs(web))
        row.findViewById<View>(R.id.select_btn).performClick()
        assertEquals("changeHotelPin(201, true)", lastJs(web))

        // A later search (1 km, 3 nights, 2 people) clears the list and searches with those values.
        select(range, "1km")
        // Index 2 of days is 3 nights and index 1 of people is 2, which the calendar URL below
        // reflects.
        fragment.mView!!.findViewById<Spinner>(R.id.days).setSelection(2)
        fragment.mView!!.findViewById<Spinner>(R.id.people).setSelection(1)
        fragment.mView!!.findViewById<View>(R.id.search_btn).performClick()
        // The search empties the list at once, before the page has cleared its pins.
        assertEquals(0, list.adapter.count)
        answerScript(web, "deletePins()")
        answerScript(web, "fit('1')")
        idleUntil { list.adapter.count == 1 }
        val later = api.lastCall("getFacilityListByLocation")!!.params
        assertEquals(listOf(1.0, 0.0), listOf(later["range"], later["is_first"]))
        assertEquals("1km", (range.selectedItem as Pair<*, *>).second)
        assertEquals(calendarUrl.replace("stays=1&adults=1", "stays=3&adults=2"), lastUrl(list.adapter.getView(0, null, list).findViewById(R.id.webView)))

        // Panning far away finds nothing: no message (this search already had its answer) until the next search.
        var answered = false
        // The far pan leaves the count at 1, so an observer is the only sign that the search
        // answered.
        list.adapter.registerDataSetObserver(object : DataSetObserver() { override fun onChanged() { answered = true } })
        pan(web, 0, 43.0686, 141.3508)
        idleUntil { answered }
        assertEquals(1, list.adapter.count)
        fragment.mView!!.findViewById<View>(R.id.search_btn).performClick()
        answerScript(web, "deletePins()")
        answerScript(web, "fit('1')")
        // The empty-result message waits for the next explicit search, which resets the list to 0.
        assertEquals("1km圏内にホテルが見つかりませんでした。", confirmMessage())
        assertEquals(0, list.adapter.count)

        // A calendar link goes to the app's web view, which hands the reservation host to the browser;
        // the info button opens the hotel's page in the web view.
        val link = "https://advance.reservation.jp/lodgingbrand/s_sp/rsv/search_list.aspx?hi_id=201"
        // `true` means the web view does not load the link itself; the app starts an external view
        // intent instead.
        assertTrue(calendar.webViewClient.shouldOverrideUrlLoading(calendar, link))
        assertEquals(link, started(map) { it.action == Intent.ACTION_VIEW }.dataString)
        row.findViewById<View>(R.id.info_btn).performClick()
        // The info button swaps in a WebViewFragment on the hotel's page inside the same activity.
        idleUntil { (map.supportFragmentManager.findFragmentById(R.id.container) as? WebViewFragment)?.url == "https://www.inn-chain.example/hotel/201/" }

        // Back on the map, its list shows hotels again and the one location callback stays.
        val callback = field<LocationCallback>(fragment, "mLocationCallback")
        map.onBackPressedDispatcher.onBackPressed()
        idleUntil { fragment.isResumed }
        pan(fragment.mView!!.findViewById(R.id.webView), 0, 34.7025, 135.4959)
        idleUntil { fragment.mView!!.findViewById<ListView>(R.id.listView).adapter?.count == 1 }
        // Coming back must reuse the same callback object, so no second location subscription is
        // made.
        assertSame(callback, field<LocationCallback>(fragment, "mLocationCallback"))
    }

    @Test
    fun mapViewActivityListsHotelsAndLeavesWhenNoAnswer() {
        // A default range of 7 km is not among the spinner's choices.
        api.defaultRange = "7"
        val map = Robolectric.buildActivity(MapViewActivity::class.java, Intent(app, MapViewActivity::class.java)).setup().get()
        val web = map.findViewById<WebView>(R.id.mapview)
        // MapViewActivity signs a different script path from the fragment's.
        idleUntil { shadowOf(web).lastLoadData?.data?.contains("signature=" + api.signatureFor("/v1/NAVITIME_CLIENT_ID/mapscript?host=##host_name##")) == true }
        locate(map, 33.5904, 130.4206)
        web.webViewClient.onPageFinished(web, "about:blank")
        assertEquals("addNowPosition('33.5904', '130.4206')", lastJs(web))
        pan(web, 0, 33.5904, 130.4206)
        val list = map.findViewById<ListView>(R.id.listView)
        idleUntil { list.adapter?.count == 2 }
        assertEquals("シリメックスイン 天神", list.adapter.getView(1, null, list).findViewById<TextView>(R.id.name).text.toString())
        // The server's default (7 km) is not among its choices, so the first row stays selected.
        assertEquals("1km", (map.findViewById<Spinner>(R.id.range).selectedItem as Pair<*, *>).second)

        api.shutdown()
        pan(web, 0, 33.6, 130.5)
        // A failed pan search shows the failure, and confirming it closes the whole activity.
        assertEquals(map.getString(R.string.get_failure), confirmMessage())
        assertTrue(map.isFinishing)
    }
}
