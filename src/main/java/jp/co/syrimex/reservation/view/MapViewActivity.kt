/*
 * Shows hotels around a map centre on a web map with a matching list, and lets the user search by
 * area radius, check-in date, nights and guests. onCreate wires the controls, fetches a map
 * signature and loads the HTML from getHtml into the WebView, and starts location updates once the
 * location settings and the permission check pass. The first page load and the first location fix
 * meet through isInitMap and isInitLocation: whichever comes second pans the map and calls
 * getHotels. The page reports pans and pin taps back through JavaScript alerts prefixed
 * "moveEnd:", and Kotlin drives the page by calling its functions with evaluateJavascript.
 * getHotels merges each response into three collections kept in step, adds pins and refreshes the
 * list adapter.
 */
package jp.co.syrimex.reservation.view

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.SettingsClient

import java.util.Calendar

import jp.co.syrimex.reservation.R
import jp.co.syrimex.reservation.api.GetSignatureModel
import jp.co.syrimex.reservation.api.HotelDetailData
import jp.co.syrimex.reservation.api.HotelListModel
import jp.co.syrimex.reservation.api.RangeInfoChoice
import jp.co.syrimex.reservation.common.CommonUtil
import jp.co.syrimex.reservation.common.KeyValuePairAdapter
import jp.alvotra.ichiba.common.adapter.HotelListAdapter

import org.json.JSONObject

class MapViewActivity : BaseActivity() {

    /**
     * Request codes used to match the permission callback and the settings-resolution result in
     * onRequestPermissionsResult and onActivityResult.
     */
    private val REQUEST_PERMISSION = 10000
    private val REQUEST_CHECK_SETTINGS = 20000
    private lateinit var mLocationRequest: LocationRequest
    private lateinit var mLocationCallback: LocationCallback
    private lateinit var mFusedLocationClient: FusedLocationProviderClient
    /**
     * Filled from the range choices of the first response; its size bounds the index the range
     * spinner may select.
     */
    private val mRangeInfo: MutableList<RangeInfoChoice>  = mutableListOf()
    /**
     * Hotel ids in arrival order, in step with mHotelList, so an id's index is its position in the
     * adapter's list. mHotelMap holds the same objects by id and serves as the duplicate check.
     * getHotels fills all three together, and the search button clears all three together.
     */
    private val mKeys: MutableList<Long> = mutableListOf()
    private val mHotelMap: MutableMap<Long, HotelDetailData> = mutableMapOf()
    private val mHotelList: MutableList<HotelDetailData> = mutableListOf()
    /**
     * Set once the page has finished loading; only then may the location callback call the page's
     * functions.
     */
    private var isInitMap = false
    /**
     * Set after the first location fix; with isInitMap it decides whether onPageFinished or the
     * location callback does the first pan and fetch.
     */
    private var isInitLocation = false
    /**
     * False until the next response is handled, so the server's search message is shown once per
     * page load or per search.
     */
    private var isSearch = false
    private var mAdapter: HotelListAdapter? = null
    /**
     * 0 means no pin is highlighted; only ids above 0 are switched back to the normal icon before
     * a new one is highlighted.
     */
    private var mSelectedHotelId: Long = 0
    /**
     * Current map centre, replaced by location fixes, pans reported by the page and moveTo;
     * getHtml also uses it as the initial map centre.
     */
    private var mNowLat = 35.681236	    // 現在地緯度
    private var mNowLng = 139.767125	// 現在地経度
    /**
     * -1 means the radius has not yet been taken from the server. The first response replaces it,
     * and the range spinner then fills in.
     */
    private var mRange = -1             // 表示エリア半径
    private var mDate = ""              // チェックイン日
    private var mDays = -1              // 泊数
    private var mPeople = -1            // 人数
    private var mListView: ListView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mapview)
        setToolbar()

        // ナビゲーションバーＡＰＩ
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> {
                val decorView: View = window.findViewById(android.R.id.content)
                // Lets the content lay out behind the system bars while keeping the insets stable.
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            }
        }


        mWebview = findViewById<WebView>(R.id.mapview)

        // Overlay made visible when a page starts loading and hidden after the first successful
        // hotel response.
        mBlindfolded = findViewById(R.id.blindfolded)
        initWebView()

        isInitMap = false
        isInitLocation = false
        isSearch = false

        mDate = CommonUtil.getTodayStr()
        val datePicker = findViewById<TextView>(R.id.datePicker)
        datePicker.text = mDate
        // The picker allows today through the same day six months ahead. Calendar rolls month
        // overflow into the year: a month index of 9 plus 6 gives 15, which lands in the fourth
        // month of the next year.
        datePicker.setOnClickListener {
            val minCal = Calendar.getInstance()
            val maxCal = Calendar.getInstance()
            val year = minCal.get(Calendar.YEAR)
            val month = minCal.get(Calendar.MONTH)
            val day = minCal.get(Calendar.DAY_OF_MONTH)
            maxCal.set(year, month + 6, day)
            val dialog = DatePickerDialog(this, DatePickerDialog.OnDateSetListener { _, y, m, d ->
                mHandler?.post {
                    // DatePicker months are zero-based, hence m + 1. The text is only copied into
                    // mDate when Search is pressed.
                    datePicker.text = java.lang.String.format("%04d-%02d-%02d", y, m + 1, d)
                }
            }, year, month, day)
            dialog.datePicker.maxDate = maxCal.timeInMillis
            dialog.datePicker.minDate = minCal.timeInMillis
            dialog.show()
        }

        mDays = 1
        val days = findViewById<Spinner>(R.id.days)
        // Spinner rows are key/value pairs; the search handler parses the first element as the
        // number of nights.
        var keyValuePairAdapter: KeyValuePairAdapter? = KeyValuePairAdapter(this,
                CommonUtil.createDataList(this, 30, null, R.string.unit_day, R.string.unit_days), R.layout.spinner_item_large)
        keyValuePairAdapter!!.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        days.adapter = keyValuePairAdapter

        mPeople = 1
        val people = findViewById<Spinner>(R.id.people)
        keyValuePairAdapter = KeyValuePairAdapter(this,
                CommonUtil.createDataList(this, 4, null, R.string.unit_people, R.string.unit_people), R.layout.spinner_item_large)
        keyValuePairAdapter!!.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        people.adapter = keyValuePairAdapter

        val search_btn = findViewById<TextView>(R.id.search_btn)
        search_btn.setOnClickListener {
            val range = findViewById<Spinner>(R.id.range)
            // A selection that is not a Pair falls back to a range of 2, 1 night and 1 guest.
            // Integer.parseInt throws on a non-numeric key.
            mRange = if (range.selectedItem as? Pair<String, String> == null) 2 else Integer.parseInt((range.selectedItem as? Pair<String, String>)?.first)
            mDate = datePicker.text.toString()
            mDays = if (days.selectedItem as? Pair<String, String> == null) 1 else Integer.parseInt((days.selectedItem as? Pair<String, String>)?.first)
            mPeople = if (people.selectedItem as? Pair<String, String> == null) 1 else Integer.parseInt((people.selectedItem as? Pair<String, String>)?.first)

            // Results are rebuilt from scratch, and the adapter is told before the next fetch so
            // the list never shows stale rows.
            mKeys.clear()
            mHotelList.clear()
            mHotelMap.clear()
            mAdapter?.notifyDataSetChanged()
            mSelectedHotelId = 0

            // The calls are nested so that old pins are removed and the zoom is fitted to the new
            // radius around the current centre before getHotels adds new pins.
            mWebview?.evaluateJavascript("deletePins()") {
                mWebview?.evaluateJavascript("fit('" + mRange + "')") {
                    // Resetting isSearch lets the server's search message show again for this
                    // search.
                    isSearch = false
                    getHotels()
                }
            }
        }

        mWebview!!.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                if (mBlindfolded != null) {
                    mBlindfolded?.visibility = View.VISIBLE
                }
                // Loading is dismissed by getHotels on success, or by the permission-denied path.
                mHandler?.post { showLoading() }
            }
            
            // Marks the map as usable. If a location fix came before the page, this path pans to
            // it, fetches hotels only once the pan call returns, and draws the current-position
            // pin.
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                isInitMap = true
                if (isInitLocation) {
                    mWebview?.evaluateJavascript("moveTo('" + mNowLat + "', '" + mNowLng + "')") {
                        getHotels()
                    }
                    mWebview?.evaluateJavascript("addNowPosition('" + mNowLat + "', '" + mNowLng + "')", null)
                }
            }
        }

        mWebview!!.webChromeClient = object : WebChromeClient() {
            
            // Alerts serve two purposes: page notifications with the "moveEnd:" prefix, and
            // ordinary messages shown with showMessage and confirmed when dismissed.
            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                // Example: moveEnd:{"hotelId":"0","lat":35.0,"lng":139.0} sets the centre to
                // 35.0/139.0. The id is 0, so hotels are fetched there. getLong also accepts the
                // id sent as a numeric string.
                if (message?.startsWith("moveEnd:") == true) {
                    val json = JSONObject(message.removePrefix("moveEnd:"))
                    val id = json.getLong("hotelId")

                    mNowLat = json.getDouble("lat")
                    mNowLng = json.getDouble("lng")

                    if (id == 0L) {
                        getHotels()
                    } else {
                        // A tapped pin scrolls the list to that hotel's row, found by its index in
                        // mKeys.
                        val index: Int = mKeys.indexOf(id)
                        mListView?.setSelection(index)

                        if (mSelectedHotelId > 0) {
                            mWebview?.evaluateJavascript("changeHotelPin(" + mSelectedHotelId + ", false)", null)
                        }
                        mSelectedHotelId = id
                        mWebview?.evaluateJavascript("changeHotelPin(" + mSelectedHotelId + ", true)", null)
                    }

                    // Cancelling and returning true ends the JavaScript alert without showing a
                    // native dialog.
                    result?.cancel()
                    return true
                }
                showMessage(message) {
                    result?.confirm()
                }
                return true
            }

            // JavaScript confirm dialogs map to the app's own dialog: OK confirms, and the cancel
            // button cancels.
            override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                showConfirm(message, "OK", getString(R.string.cancel)) { ok ->
                    if (ok) {
                        result?.confirm()
                    } else {
                        result?.cancel()
                    }
                }
                return true
            }
        }

        val getSignatureModel = GetSignatureModel.instance
        // The page can load only after a signature arrives. With no result, no data or a null
        // signature, nothing is loaded and the blindfold and loading indicator stay up.
        getSignatureModel.getMapSignature(this, "/v1/NAVITIME_CLIENT_ID/mapscript?host=##host_name##") { result ->
            var signature: String? = null
            if (result != null) {
                if (result.data != null) {
                    signature = result.data!!.signature
                }
            }
            if (signature != null) {
                mHandler?.post {
                    if (mWebview != null) {
                        // getHtml runs at this point, so the page's starting centre is whatever
                        // mNowLat/mNowLng hold when the signature arrives.
                        mWebview?.loadData(getHtml(result!!.data!!.signature), "text/html", "UTF-8")
                    }
                }
            }
        }

        mListView = findViewById(R.id.listView)

        //現在地を取得
        mFusedLocationClient = FusedLocationProviderClient(this)

        // Updates every 10 s, never more often than every 5 s, at high accuracy. The same request
        // is used for the settings check and for the updates.
        val locationRequest = LocationRequest()
        locationRequest.interval = 10000
        locationRequest.fastestInterval = 5000
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        mLocationRequest = locationRequest

        val builder = LocationSettingsRequest.Builder()
        builder.addLocationRequest(mLocationRequest)
        val client: SettingsClient = LocationServices.getSettingsClient(this)
        val task = client.checkLocationSettings(builder.build())
        // Settings are adequate: ask for fine location if it is not granted, which continues in
        // onRequestPermissionsResult, otherwise start updates straight away.
        task.addOnSuccessListener {
            //GPSの利用設定許可
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_PERMISSION)
            } else {
                showLoading()
                // Delivery happens on the calling thread's looper, so the callback runs on the
                // main thread together with the WebView calls.
                mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper())
            }
        }
        // Settings can be fixed by a system dialog; its outcome comes back in onActivityResult
        // with REQUEST_CHECK_SETTINGS.
        task.addOnFailureListener { e ->
            //GPS利用拒否
            if (e is ResolvableApiException) {
                try {
                    e.startResolutionForResult(this, REQUEST_CHECK_SETTINGS)
                } catch (e: Exception){
                }
            }
        }

        // The settings listeners and the permission handlers above pass this callback, so it has
        // to be assigned before any of them runs.
        mLocationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                // A result with no last location is ignored.
                val location : Location = locationResult?.lastLocation ?: return

                mNowLat = location.latitude
                mNowLng = location.longitude
                // Before the page is ready, only the coordinates are stored; onPageFinished uses
                // them later. Afterwards, each fix moves the current-position pin, and only the
                // first fix pans and fetches.
                if (isInitMap) {
                    if (!isInitLocation) {
                        mWebview?.evaluateJavascript("moveTo('" + mNowLat + "', '" + mNowLng + "')") {
                            getHotels()
                        }
                    }

                    mWebview?.evaluateJavascript("addNowPosition('" + mNowLat + "', '" + mNowLng + "')", null)
                }
                // Set after the checks, so the first fix that arrives with the map ready is the
                // one that pans.
                isInitLocation = true
            }
        }
    }

    // 設定画面からの戻り値を受け取る
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Declining the settings dialog closes the screen, because the map needs a location.
            REQUEST_CHECK_SETTINGS -> if (resultCode == Activity.RESULT_OK) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_PERMISSION)
                } else {
                    showLoading()
                    mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper())
                }
            } else {
                finish()
            }
        }
    }

    /**
     * Intentionally does nothing on this screen.
     */
    override fun next() {

    }

    /**
     * Builds the per-hotel calendar link. For example, hotelId 42 with 2 nights and 3 adults gives
     * "?facility_id=42&checkin=" + mDate + "&stays=2&adults=3". The link is stored on each hotel
     * when getHotels first adds it, so a new search rebuilds the links with the new values.
     */
    fun createUrl(hotelId: Long): String {
        var url = "?facility_id=" + hotelId + "&checkin=" + mDate
        url += "&stays=" + mDays
        url += "&adults=" + mPeople
        // The language code from CommonUtil fills the %s path segment, and the query is appended
        // after the path.
        return java.lang.String.format("https://booking-web.example/%s/sphAppWebView/stockWeekCalender", CommonUtil.getLanguageCode(this)) + url
    }

    // パーミッションフィードバック
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_PERMISSION) {
            // An empty grantResults counts as denial. Denial drops the loading indicator and shows
            // the failure message after 1000 ms; dismissing it finishes the activity.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showLoading()
                mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper())
            } else {
                dismissLoading()
                Handler().postDelayed(Runnable {
                    showMessage(getString(R.string.get_gps_failure)) {
                        this.finish()
                    }
                }, 1000)
            }
        }
    }

    // アクティビティ終了
    override fun onDestroy() {
        super.onDestroy()
        // 位置情報の停止
        mFusedLocationClient.removeLocationUpdates(mLocationCallback)
    }

    fun onBack(v: View) {
        // The page comes from loadData, so back usually just closes the screen unless the WebView
        // has navigated.
        if (mWebview != null && mWebview!!.canGoBack()) {
            mWebview!!.goBack()
        } else {
            finish()
        }
    }

    // ホテル選択位置に移動
    fun moveTo(hotelId: Long) {
        // Does nothing unless the hotel is known and has both coordinates. It pans the map there
        // and moves the highlight from the previous pin to this one, mirroring the pin-tap path in
        // onJsAlert.
        if (mHotelMap[hotelId]?.lat != null && mHotelMap[hotelId]?.lon != null){
            mNowLat = mHotelMap[hotelId]!!.lat!!.toDouble()
            mNowLng = mHotelMap[hotelId]!!.lon!!.toDouble()
            mWebview?.evaluateJavascript("moveTo('" + mNowLat + "', '" + mNowLng + "')", null)

            if (mSelectedHotelId > 0) {
                mWebview?.evaluateJavascript("changeHotelPin(" + mSelectedHotelId + ", false)", null)
            }
            mSelectedHotelId = hotelId
            mWebview?.evaluateJavascript("changeHotelPin(" + mSelectedHotelId + ", true)", null)
        }
    }

    // 取得処理
    fun getHotels() {
        // Queries hotels around the current centre with the current radius; on the first call
        // mRange is still -1. The callback is posted to the main thread because it touches views
        // and the WebView.
        val hotelListModel = HotelListModel.getInstance()
        hotelListModel.getFacilityListByLocation(this@MapViewActivity, mNowLat, mNowLng, mRange) { result ->
            mHandler?.post {
                // A null result or any server errors end the screen after the message is
                // dismissed; nothing else from that response is applied.
                if (result == null) {
                    // 失敗
                    showMessage(getString(R.string.get_failure)) {
                        this.finish()
                    }
                    return@post
                }

                val errors = result.errors
                if (errors != null && !errors.isEmpty()) {
                    showMessage(result.errors) {
                        this.finish()
                    }
                    return@post
                }

                if (mBlindfolded != null) {
                    mBlindfolded?.visibility = View.GONE
                }
                dismissLoading()

                // 初回取得時に各コンポーネントへ設定
                if (mRange < 0) {
                    // First response only: adopt the server's default radius (2 if it has none),
                    // zoom the map to it, and build the range spinner from the server's choices.
                    mRange = if (result.data.range_info?.default == null)
                        2 else Integer.parseInt(result.data.range_info?.default!!)
                    mWebview?.evaluateJavascript("fit('" + mRange + "')", null)

                    if (result.data.range_info?.choices != null && !result.data.range_info?.choices?.isEmpty()!!) {
                        mRangeInfo.clear()

                        // 表示エリア
                        val spinner = findViewById<Spinner>(R.id.range)
                        var keyValuePairAdapter: KeyValuePairAdapter? = KeyValuePairAdapter(this,
                                CommonUtil.createDataList(result.data.range_info?.choices!!), R.layout.spinner_item_large)
                        keyValuePairAdapter!!.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                        spinner.adapter = keyValuePairAdapter

                        if (result.data.range_info != null && result.data.range_info?.choices != null) {
                            for (data in result.data.range_info?.choices!!) {
                                mRangeInfo.add(data)
                            }
                        }

                        // Selects the spinner row whose value equals mRange. If none matches,
                        // index ends one past the last row and the first row stays selected.
                        var index = 0
                        if (result.data.range_info != null && result.data.range_info?.choices != null) {
                            for (data in result.data.range_info?.choices!!) {
                                if (Integer.parseInt(data.value) == mRange) {
                                    break
                                }
                                index++
                            }
                        }
                        if (index < mRangeInfo.size) spinner.setSelection(index)
                    }
                }

                // The server's message is shown once per page load or search; later pan-triggered
                // fetches skip it because isSearch stays true.
                if (!isSearch && !result.data.search_msg.isNullOrEmpty()) {
                    mHandler?.post {
                        showMessage(result.data.search_msg!!)
                    }
                }
                isSearch = true

                // Hotels already in mHotelMap are skipped, so results from successive pans add up
                // without duplicates. A hotel with a null hi_id throws here.
                if (result.data.hotels != null && result.data.hotels?.hotel != null && !result.data.hotels?.hotel?.isEmpty()!!) {
                    for (data in result.data.hotels?.hotel!!) {
                        if (!mHotelMap.containsKey(data.hi_id!!.toLong())) {
                            data.calender_url = createUrl(data.hi_id!!.toLong())
                            mKeys.add(data.hi_id!!.toLong())
                            mHotelList.add(data)
                            mHotelMap[data.hi_id!!.toLong()] = data
                            // Name and coordinates are passed through JSONObject.quote, so the
                            // page receives them as JavaScript string literals.
                            mWebview?.evaluateJavascript("addHotelPin(" + data.hi_id!!.toLong() + ", " + JSONObject.quote(data.hi_name) + ", " + JSONObject.quote(data.lat.toString()) + ", " + JSONObject.quote(data.lon.toString()) + ")") {

                            }
                        }
                    }
                }

                // The adapter is created once over mHotelList itself; later changes, including the
                // clear on search, only need notifyDataSetChanged.
                if (mAdapter == null) {
                    mAdapter = HotelListAdapter(this@MapViewActivity, mHotelList)
                    mListView!!.adapter = mAdapter
                } else {
                    mAdapter?.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Builds the map page. The signature is appended to the map script URL, and the current
     * mNowLat/mNowLng become the initial centre at zoom 19.
     */
    fun getHtml(signature: String) : String {
        // init sizes the map div to the viewport height and, on each panend, alerts "moveEnd:"
        // with the centre and selectedHotelId, then resets the id to '0'. A pin tap sets the id
        // before panning, so only a tap reports a non-zero id. Pins live in staticPins and their
        // listener handles in keys, both keyed by hotel id; deletePins empties both. fit turns the
        // radius into a latitude offset below the centre and zooms to show both points. distance
        // gives great-circle kilometres by the spherical law of cosines.
        val html: String = "\n" +
            "<!DOCTYPE html>\n" +
            "<html>\n" +
            "<head>\n" +
            "  <meta http-equiv=\"Content-Type\" content=\"application/xhtml+xml; charset=UTF-8\" />\n" +
            "  <script type=\"text/javascript\" charset=\"utf-8\" src =\"https://dp.navitime.biz/v1/NAVITIME_CLIENT_ID/mapscript?host=localhost&signature=" + signature + "\" ></script>\n" +
            "  <script type=\"text/javascript\">\n" +
            "  <!--\n" +
            "  var map;\n" +
            "  var nowPosition;\n" +
            "  var staticPins = {};\n" +
            "  var keys = {};\n" +
            "  var selectedHotelId = '0';\n" +
            "  \n" +
            "  function init() {\n" +
            "    var mapDiv = document.getElementById('map');\n" +
            "    var height = document.documentElement.clientHeight;\n" +
            "    var style = mapDiv.style;\n" +
            "    style.height = height + 'px';\n" +
            "\n" +
            "    var point = new navitime.geo.LatLng('" + mNowLat +"', '" + mNowLng +"');\n" +
            "    map = new navitime.geo.Map('map', point, 19);\n" +
            "\n" +
            "    var moveendFunc = function() {\n" +
            "      let data = JSON.stringify({\n" +
            "        hotelId: selectedHotelId,\n" +
            "        lat: map.getCenter().getLat(),\n" +
            "        lng: map.getCenter().getLng()\n" +
            "      });\n" +
            "      selectedHotelId = '0';\n" +
            "      alert(\"moveEnd:\" + data)\n" +
            "    }\n" +
            "\n" +
            "    navitime.geo.util.addListener(map, 'panend', moveendFunc);\n" +
            "  }\n" +
            "\n" +
            "  function deletePins() {\n" +
            "    for (var key in staticPins) {\n" +
            "      navitime.geo.util.removeListener(keys[key]);\n" +
            "      staticPins[key].setVisible(false);\n" +
            "  \n" +
            "      delete keys[key];\n" +
            "      delete staticPins[key];\n" +
            "    }\n" +
            "  }\n" +
            "\n" +
            "  function fit(range) {\n" +
            "    var center = map.getCenter();\n" +
            "    var rangeValue = range * 0.0090133729745762\n" +
            "    var top = new navitime.geo.LatLng(String(parseFloat(center.getLat()) - rangeValue), center.getLng());\n" +
            "    var reDrawSettings = navitime.geo.Util.calcAutomaticAdjustmentViewPort(map, [top, center]);\n" +
            "\n" +
            "    map.moveTo(center, reDrawSettings.zoom);\n" +
            "  }\n" +
            "\n" +
            "  function moveTo(lat, lng) {\n" +
            "    map.panTo(new navitime.geo.LatLng(lat, lng));\n" +
            "  }\n" +
            "\n" +
            "  function addNowPosition(lat, lng) {\n" +
            "    var point = new navitime.geo.LatLng(lat, lng);\n" +
            "\n" +
            "    if (nowPosition) {\n" +
            "        nowPosition.setVisible(false);\n" +
            "    }\n" +
            "\n" +
            "    eval(\"nowPosition = new navitime.geo.overlay.Pin({\" +\n" +
            "         \"icon:'https://app-api.example/api/MapAppAPI/image/icon_now_small.png',\" +\n" +
            "         \"position:point,\" +\n" +
            "         \"draggable:false,\" +\n" +
            "         \"map:map,\" +\n" +
            "         \"title:''\" +\n" +
            "         \"});\");\n" +
            "    nowPosition.setZIndex(1);\n" +
            "  }\n" +
            "\n" +
            "  function addHotelPin(id, title, lat, lng) {\n" +
            "    var point = new navitime.geo.LatLng(lat, lng);\n" +
            "\n" +
            "    eval(\"staticPins[\" + id + \"] = new navitime.geo.overlay.Pin({\" +\n" +
            "         \"icon:'https://app-api.example/api/MapAppAPI/image/icon_off_small.png',\" +\n" +
            "         \"position:point,\" +\n" +
            "         \"draggable:false,\" +\n" +
            "         \"map:map,\" +\n" +
            "         \"title:title\" +\n" +
            "         \"});\");\n" +
            "\n" +
            "    var clickFunc = function() {\n" +
            "      selectedHotelId = String(id);\n" +
            "      moveTo(lat, lng);\n" +
            "    }\n" +
            "\n" +
            "    keys[id] = eval(\"navitime.geo.util.addListener(staticPins[\" + id + \"], 'touchend', clickFunc);\");\n" +
            "  }\n" +
            "\n" +
            "  function changeHotelPin(id, isSelect) {\n" +
            "    if (isSelect) {\n" +
            "      eval(\"staticPins[\" + id + \"].setIcon('https://app-api.example/api/MapAppAPI/image/icon_on_small.png');\");\n" +
            "      eval(\"staticPins[\" + id + \"].setZIndex(2);\");\n" +
            "    } else {\n" +
            "      eval(\"staticPins[\" + id + \"].setIcon('https://app-api.example/api/MapAppAPI/image/icon_off_small.png');\");\n" +
            "      eval(\"staticPins[\" + id + \"].setZIndex(0);\");\n" +
            "    }    \n" +
            "  }\n" +
            "\n" +
            "  function getCenter() {\n" +
            "    let data = JSON.stringify({\n" +
            "      lat: map.getCenter().getLat(),\n" +
            "      lng: map.getCenter().getLng()\n" +
            "    });\n" +
            "  \n" +
            "    return data;\n" +
            "  }\n" +
            "\n" +
            "  function getRadius() {\n" +
            "    var center = map.getCenter();\n" +
            "    var leftTop = map.getBounds().getNorthWest();\n" +
            "\n" +
            "    var distance1 = distance(center.getLat(), center.getLng(), leftTop.getLat(), center.getLng());\n" +
            "    var distance2 = distance(center.getLat(), center.getLng(), center.getLat(), leftTop.getLng());\n" +
            "\n" +
            "    if (distance1 > distance2) {\n" +
            "      return distance2;\n" +
            "    } else {\n" +
            "      return distance1;\n" +
            "    }\n" +
            "  }\n" +
            "\n" +
            "  function distance(lat1, lng1, lat2, lng2) {\n" +
            "    lat1 *= Math.PI / 180;\n" +
            "    lng1 *= Math.PI / 180;\n" +
            "    lat2 *= Math.PI / 180;\n" +
            "    lng2 *= Math.PI / 180;\n" +
            "    return 6371 * Math.acos(Math.cos(lat1) * Math.cos(lat2) * Math.cos(lng2 - lng1) + Math.sin(lat1) * Math.sin(lat2));\n" +
            "  }\n" +
            "\n" +
            "  function getHeight() {\n" +
            "    return window.innerHeight + 'px';\n" +
            "  }\n" +
            "  //-->\n" +
            "  </script>\n" +
            "</head>\n" +
            "<body onload=\"init()\">\n" +
            "  <div id=\"map\" style=\"width:100%\">\n" +
            "  </div>\n" +
            "</body>\n" +
            "</html>\n"
        // The markup is returned as a string; the caller loads it with loadData as UTF-8 HTML.
        return html
    }
}
