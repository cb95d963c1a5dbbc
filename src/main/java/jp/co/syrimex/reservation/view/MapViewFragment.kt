/*
 * Runs a hotel search map: a WebView shows a map page built by getHtml, and native spinners, a
 * date picker and a ListView hold the search conditions and results. A location fix or a map pan
 * gives a center point. getHotels then fetches facilities around mNowLat/mNowLng within mRange.
 * Each new hotel is appended to the shared mKeys, mHotelList and mHotelMap and drawn as a pin
 * through evaluateJavascript. The page talks back only through JavaScript alert and confirm calls,
 * which the WebChromeClient intercepts. setup must run after the layout is inflated, because it
 * creates the location client, request and callback that onDestroy and the activity-result
 * handlers use.
 */
package jp.co.syrimex.reservation.view

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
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

class MapViewFragment : BaseWebViewFragment() {

    /**
     * Kept after the first inflate so that onCreateView can return the same view instead of
     * building and setting up a second one.
     */
    var mView: View? = null

    private var mListView: ListView? = null
    private lateinit var mLocationRequest: LocationRequest
    private lateinit var mFusedLocationClient: FusedLocationProviderClient
    private lateinit var mLocationCallback: LocationCallback

    private var isSearch: Boolean = false
    /**
     * isInitMap is set when the page finishes loading and isInitLocation on the first fix;
     * together they decide which of the two events starts the first pan and fetch.
     */
    private var isInitMap: Boolean = false
    private var isInitLocation: Boolean = false

    /**
     * Hotel whose pin is currently highlighted; 0 means none, which is why each switch checks for
     * a value above 0 before resetting the old pin.
     */
    private var mSelectedHotelId: Long = 0L

    private val mRangeInfo: ArrayList<RangeInfoChoice> = ArrayList()
    /**
     * hi_id values in insertion order, kept aligned with mHotelList, so a position found here is
     * the same row in the list view.
     */
    private val mKeys: ArrayList<Long> = ArrayList()
    /**
     * Keyed by hi_id. Used to skip hotels already shown when a later fetch returns them again, and
     * to look up coordinates in moveTo. LinkedHashMap keeps insertion order.
     */
    private val mHotelMap: MutableMap<Long, HotelDetailData> = LinkedHashMap()
    private val mHotelList: ArrayList<HotelDetailData> = ArrayList()
    private var mAdapter: HotelListAdapter? = null
    /**
     * Fallback center that getHtml uses if no fix has arrived yet; overwritten by each fix, each
     * pan report and moveTo.
     */
    private var mNowLat: Double = 35.681236
    private var mNowLng: Double = 139.767125
    /**
     * -1 means no range has been chosen yet; getHotels treats any negative value as the first load
     * and takes the server default.
     */
    private var mRange: Int = -1
    /**
     * mDate, mDays and mPeople are read only by createUrl, so hotels fetched before any search get
     * links built with the setup values: today, 1 and 1.
     */
    private var mDate: String = ""
    private var mDays: Int = -1
    private var mPeople: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // バックスタックから戻った時は既存のビューを使い、setup()（位置情報の登録など）をやり直さない
        mView?.let { return it }
        mView = inflater.inflate(R.layout.view_map, container, false)

        mWebview = mView?.findViewById(R.id.webView)
        mBlindfolded = mView?.findViewById(R.id.blindfolded)

        // 検索条件の矢印非活性
        mView?.findViewById<ImageView>(R.id.range_arrow)?.isClickable = false
        mView?.findViewById<ImageView>(R.id.range_arrow)?.isEnabled = false
        mView?.findViewById<ImageView>(R.id.people_arrow)?.isClickable = false
        mView?.findViewById<ImageView>(R.id.people_arrow)?.isEnabled = false
        mView?.findViewById<ImageView>(R.id.days_arrow)?.isClickable = false
        mView?.findViewById<ImageView>(R.id.days_arrow)?.isEnabled = false
        mView?.findViewById<ImageView>(R.id.datePickerArrow)?.isClickable = false
        mView?.findViewById<ImageView>(R.id.datePickerArrow)?.isEnabled = false

        initWebView()
        setup()

        return mView
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the updates started by the settings or permission paths, so the callback no longer
        // drives the WebView after the fragment is gone. Both lateinit fields are assigned in
        // setup.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback)
    }

    /**
     * Wires each control and both WebView clients, starts loading the map page and begins the
     * location-settings check. The three flags are reset so that map readiness, the first fix and
     * the once-per-search message all start fresh.
     */
    override fun setup() {
        isInitMap = false
        isInitLocation = false
        isSearch = false

        // スタートの日付
        mDate = CommonUtil.getTodayStr()

        // 日付選択
        val datePickerArea: RelativeLayout? = mView?.findViewById(R.id.datePickerArea)
        val datePicker: TextView? = mView?.findViewById(R.id.datePicker)
        datePicker?.isClickable = false
        datePicker?.isEnabled = false
        datePicker?.text = mDate
        datePickerArea?.setOnClickListener {
            val today = Calendar.getInstance()
            val maxDate = Calendar.getInstance()
            val cyear = today.get(Calendar.YEAR)
            val cmonth = today.get(Calendar.MONTH)
            val cday = today.get(Calendar.DAY_OF_MONTH)
            // Calendar is lenient by default, so a month past December rolls into the next year:
            // month index 10 plus 6 becomes index 4 of the following year. A day such as 31 that
            // the target month lacks spills into the next month.
            maxDate.set(cyear, cmonth + 6, cday)

            val datePickerDialog = DatePickerDialog(requireContext(), { _, year, month, day ->
                Handler(Looper.getMainLooper()).post {
                    // The picker month is zero-based, hence the +1; month index 2 with day 5 shows
                    // as 03 and 05. Only the label changes here; mDate is read back from it when
                    // search is pressed.
                    datePicker?.text = String.format("%04d-%02d-%02d", year, month + 1, day)
                }
            }, cyear, cmonth, cday)
            datePickerDialog.datePicker.maxDate = maxDate.timeInMillis
            datePickerDialog.datePicker.minDate = today.timeInMillis
            datePickerDialog.show()
        }

        // 連泊
        mDays = 1
        val daysSpinner: Spinner? = mView?.findViewById(R.id.days)
        // 30 entries for the stays spinner, with unit_day and unit_days passed as the singular and
        // plural labels.
        val daysAdapter = KeyValuePairAdapter(requireContext(), CommonUtil.createDataList(requireContext(), 30, null, R.string.unit_day, R.string.unit_days), R.layout.spinner_item_large)
        daysAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        daysSpinner?.adapter = daysAdapter

        // 人数
        mPeople = 1
        val peopleSpinner: Spinner? = mView?.findViewById(R.id.people)
        // Up to 4 guests; the same string serves as both labels.
        val peopleAdapter = KeyValuePairAdapter(requireContext(), CommonUtil.createDataList(requireContext(), 4, null, R.string.unit_people, R.string.unit_people), R.layout.spinner_item_large)
        peopleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        peopleSpinner?.adapter = peopleAdapter

        // ボタン押下 検索
        val searchBtn: TextView? = mView?.findViewById(R.id.search_btn)
        searchBtn?.setOnClickListener {
            val range = mView?.findViewById<Spinner>(R.id.range)
            // Spinner items are key/value pairs, and the key is parsed as the range. With no
            // selection, for example before getHotels has filled the range spinner, it falls back
            // to 2.
            mRange = when (val rangeTag = range?.selectedItem as? Pair<String, String>) {
                null -> 2
                else -> rangeTag.first.toInt()
            }

            mDate = datePicker?.text.toString()

            mDays = when (val daysTag = daysSpinner?.selectedItem as? Pair<String, String>) {
                null -> 1
                else -> daysTag.first.toInt()
            }

            mPeople = when (val guestTag = peopleSpinner?.selectedItem as? Pair<String, String>) {
                null -> 1
                else -> guestTag.first.toInt()
            }

            // Old results are dropped before the new fetch so that the duplicate check in
            // getHotels does not keep hotels from the previous area.
            mKeys.clear()
            mHotelList.clear()
            mHotelMap.clear()
            mAdapter?.notifyDataSetChanged()

            // The previous pins are deleted below, so nothing stays highlighted.
            mSelectedHotelId = 0
            // Nested callbacks force the order: pins are removed, the view is refit to the new
            // range, and only then are hotels fetched and new pins added. isSearch is cleared so
            // the search message can show again.
            mWebview?.evaluateJavascript("deletePins()") {
                mWebview?.evaluateJavascript("fit('${mRange}')") {
                    isSearch = false
                    getHotels()
                }
            }
        }

        mWebview?.let {
            it.webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    // Covers the map until getHotels hides mBlindfolded and dismisses loading.
                    mBlindfolded?.visibility = View.VISIBLE
                    Handler(Looper.getMainLooper()).post {
                        mainActivity?.showLoading()
                    }
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)

                    // Map and location can become ready in either order. If the fix came first,
                    // the map is moved and hotels fetched here; otherwise the location callback
                    // does it on the first fix.
                    isInitMap = true
                    if (isInitLocation) {
                        mWebview?.evaluateJavascript("moveTo('${mNowLat}', '${mNowLng}')") {
                            getHotels()
                        }
                        mWebview?.evaluateJavascript("addNowPosition('${mNowLat}', '${mNowLng}')", null)
                    }
                }
            }
        }

        mWebview?.let {
            it.webChromeClient = object : WebChromeClient() {
                override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                    // The page reports the end of each pan as an alert whose text is moveEnd:
                    // followed by JSON with hotelId, lat and lng. hotelId is 0 when the pan did
                    // not come from a pin tap, so hotels are fetched around the new center;
                    // otherwise it is the tapped hotel.
                    if (message?.startsWith("moveEnd:") == true) {
                        val jsonString = message.removePrefix("moveEnd:")
                        val data = JSONObject(jsonString)
                        // The page sends the id as a string such as '0'; JSONObject.getLong
                        // converts numeric strings.
                        val hotelId = data.getLong("hotelId")
                        mNowLat = data.getDouble("lat")
                        mNowLng = data.getDouble("lng")

                        if (hotelId == 0L) {
                            getHotels()
                        } else {
                            // mKeys and mHotelList share their order, so this index scrolls the
                            // list to the tapped hotel's row.
                            val index = mKeys.indexOf(hotelId)
                            mListView?.setSelection(index)

                            if (mSelectedHotelId > 0L) {
                                mWebview?.evaluateJavascript("changeHotelPin(${mSelectedHotelId}, false)", null)
                            }

                            mSelectedHotelId = hotelId
                            mWebview?.evaluateJavascript("changeHotelPin(${mSelectedHotelId}, true)", null)
                        }

                        // Cancelling completes the JS alert without any dialog; returning true
                        // tells the WebView the alert was handled.
                        result?.cancel()
                    } else {
                        // Any other alert becomes a native message, and the page waits until
                        // confirm is called when that message is dismissed.
                        mainActivity?.showMessage(message) {
                            result?.confirm()
                        }
                    }

                    return true
                }

                override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                    // Routes JS confirm to a native dialog; true maps to confirm and anything else
                    // to cancel, which become true and false for confirm() in the page.
                    mainActivity?.showConfirm(message, "OK", getString(R.string.cancel)){
                        when (it) {
                            true -> result?.confirm()
                            else -> result?.cancel()
                        }
                    }

                    return true
                }
            }
        }

        // The map script needs a signature from the server, so the page is loaded only after it
        // arrives, on the main thread because WebView calls must run there. Without a signature
        // nothing is loaded, and the map stays behind the cover.
        GetSignatureModel.instance.getMapSignature(baseActivity!!, "/v1/YOUR_MAP_CLIENT_ID/mapscript?host=##host_name##") {
            if (it?.data?.signature != null) {
                Handler(Looper.getMainLooper()).post {
                    mWebview?.loadData(getHtml(it?.data!!.signature), "text/html", "UTF-8")
                }
            }
        }

        mListView = mView?.findViewById(R.id.listView)

        mFusedLocationClient = FusedLocationProviderClient(mainActivity!!)

        // Asks for high-accuracy updates every 10000 ms, accepting them as often as every 5000 ms.
        mLocationRequest = LocationRequest()
        mLocationRequest.interval = 10000
        mLocationRequest.fastestInterval = 5000
        mLocationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

        val builder = LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest)
        // Checks whether the device location settings satisfy the request before anything asks for
        // permission.
        val task = LocationServices.getSettingsClient(mainActivity!!).checkLocationSettings(builder.build())

        task.addOnSuccessListener {
            // Settings are fine: ask for fine location if it is not granted yet, otherwise show
            // loading and start updates on this thread's looper. These paths pass
            // mLocationCallback, which is assigned further down in setup and must be set before
            // the listeners fire.
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissionResult.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )
                )
            } else {
                mainActivity?.showLoading()

                mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper())
            }
        }

        task.addOnFailureListener {
            try {
                // A ResolvableApiException carries a dialog that can turn on the needed settings;
                // its outcome returns through resolutionResult. Any other failure fails the cast
                // and is caught, so no dialog is shown.
                val resolvable = it as ResolvableApiException

                val request = IntentSenderRequest.Builder(resolvable.resolution).build()
                resolutionResult.launch(request)
            } catch (e: Exception) {

            }
        }

        mLocationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                // Each fix becomes the new center. Once the map is ready, only the first fix pans
                // and fetches hotels; later fixes just move the current-position pin.
                // isInitLocation is set even when the map is not ready, so onPageFinished can do
                // the first pan instead.
                val location = locationResult?.lastLocation ?: return

                mNowLat = location.latitude
                mNowLng = location.longitude

                if (isInitMap) {
                    if (!isInitLocation) {
                        mWebview?.evaluateJavascript("moveTo('${mNowLat}', '${mNowLng}')") {
                            getHotels()
                        }
                    }
                    mWebview?.evaluateJavascript("addNowPosition('${mNowLat}', '${mNowLng}')", null)
                }

                isInitLocation = true
            }
        }
    }

    /**
     * Builds the calendar link stored on each hotel from the current search values, with the app
     * language code put in place of %s. For id 123, stays 2 and adults 3 the query is
     * ?facility_id=123&checkin= followed by mDate, then &stays=2&adults=3.
     */
    fun createUrl(hotelId: Long): String {
        var path = "?facility_id=${hotelId}"
        path += "&checkin=${mDate}"
        path += "&stays=${mDays}"
        path += "&adults=${mPeople}"

        val url = "https://booking.example/%s/sphAppWebView/stockWeekCalender${path}"
        return String.format(url, CommonUtil.getLanguageCode(requireContext()))
    }

    fun onBack(view: View) {
        // Steps back through the WebView history first and leaves the screen only when there is no
        // history, which includes a null mWebview.
        when (mWebview?.canGoBack()) {
            true -> mWebview?.goBack()
            else -> back()
        }
    }

    /**
     * Pans to a hotel already in mHotelMap and makes its pin the highlighted one; ids without both
     * coordinates are ignored.
     */
    fun moveTo(hotelId: Long) {
        if (mHotelMap[hotelId]?.lat != null && mHotelMap[hotelId]?.lon != null) {
            mNowLat = mHotelMap[hotelId]!!.lat.toDouble()
            mNowLng = mHotelMap[hotelId]!!.lon.toDouble()

            mWebview?.evaluateJavascript("moveTo('${mNowLat}', '${mNowLng}')", null)

            if (mSelectedHotelId > 0L) {
                mWebview?.evaluateJavascript("changeHotelPin(${mSelectedHotelId}, false)", null)
            }

            mSelectedHotelId = hotelId
            mWebview?.evaluateJavascript("changeHotelPin(${mSelectedHotelId}, true)", null)
        }
    }

    /**
     * Fetches facilities around the current center within mRange and applies the result on the
     * main thread. A null response or any errors show a message and leave the screen once it is
     * dismissed. Otherwise the cover and loading indicator are removed and the results are merged.
     */
    fun getHotels() {
        HotelListModel.getInstance().getFacilityListByLocation(baseActivity!!, mNowLat, mNowLng, mRange) {
            Handler(Looper.getMainLooper()).post {
                if (it == null) {
                    mainActivity?.showMessage(getString(R.string.get_failure)) {
                        back()
                    }

                    return@post
                }

                if (it?.errors?.isNotEmpty() == true) {
                    mainActivity?.showMessage(it?.errors) {
                        back()
                    }

                    return@post
                }

                if (mBlindfolded != null) {
                    mBlindfolded?.visibility = View.GONE
                }

                mainActivity?.dismissLoading()

                // Only on the first response: take the server default range, or 2 when it is
                // absent, refit the map and fill the range spinner from the returned choices.
                if (mRange < 0) {
                    mRange = it?.data?.range_info?.default?.toInt() ?: 2
                    mWebview?.evaluateJavascript("fit('${mRange}')", null)

                    if (it?.data?.range_info?.choices?.isNotEmpty() == true) {
                        mRangeInfo.clear()

                        val range = mView?.findViewById<Spinner>(R.id.range)
                        val rangeAdapter = KeyValuePairAdapter(requireContext(), CommonUtil.createDataList(it?.data?.range_info!!.choices!!), R.layout.spinner_item_large)
                        rangeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                        range?.adapter = rangeAdapter

                        it?.data?.range_info?.choices?.forEach() {
                            mRangeInfo.add(it)
                        }

                        // Position of the first choice matching the current range
                        var index = 0
                        run loop@{
                            it?.data?.range_info?.choices?.forEach {
                                if (it.value.toInt() == mRange) {
                                    return@loop
                                }

                                index += 1
                            }
                        }

                        if (index < mRangeInfo.size) range?.setSelection(index)
                    }
                }

                // search_msg shows once per search, because isSearch stays true until setup or the
                // search button clears it.
                if (!isSearch) {
                    if (it?.data?.search_msg?.isNotEmpty() == true) {
                        Handler(Looper.getMainLooper()).post {
                            mainActivity?.showMessage(it?.data?.search_msg)
                        }
                    }
                }

                isSearch = true

                if (it?.data?.hotels?.hotel?.isNotEmpty() == true) {
                    it?.data?.hotels?.hotel?.forEach {
                        // Hotels already known by hi_id are skipped, so overlapping fetches create
                        // neither duplicate rows nor duplicate pins.
                        if (mHotelMap.containsKey(it.hi_id.toLong())) {
                        } else {
                            it.calender_url = createUrl(it.hi_id.toLong())
                            mKeys.add(it.hi_id.toLong())
                            mHotelList.add(it)
                            mHotelMap[it.hi_id.toLong()] = it
                            // JSONObject.quote turns the name into a quoted, escaped JavaScript
                            // string literal, so quotes inside it do not break the script.
                            mWebview?.evaluateJavascript("addHotelPin(${it.hi_id}, ${JSONObject.quote(it.hi_name)}, '${it.lat}', '${it.lon}')") {

                            }
                        }
                    }
                }

                // The adapter is built once over mHotelList; later fetches only change that list
                // and notify.
                if (mAdapter == null) {
                    mAdapter = HotelListAdapter(this, mHotelList)
                    mListView!!.adapter = mAdapter
                } else {
                    mAdapter?.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Returns the map page with the signature in the script URL and mNowLat/mNowLng at call time
     * as the initial center. The page keeps pins and their touch listeners keyed by hotel id, and
     * reports pan ends through alert. Its fit function zooms so that a point range times a fixed
     * factor south of the center stays in view. Tapping a pin stores its id in selectedHotelId;
     * the next pan-end report sends that id and then resets it to '0'.
     */
    fun getHtml(signature: String): String {
        return """
<!DOCTYPE html>
<html>
<head>
  <meta http-equiv="Content-Type" content="application/xhtml+xml; charset=UTF-8" />
  <script type="text/javascript" charset="utf-8" src ="https://dp.navitime.biz/v1/YOUR_MAP_CLIENT_ID/mapscript?host=localhost&signature=${signature}" ></script>
  <script type="text/javascript">
  <!--
  var map;
  var nowPosition;
  var staticPins = {};
  var keys = {};
  var selectedHotelId = '0';
  
  function init() {
    var mapDiv = document.getElementById('map');
    var height = document.documentElement.clientHeight;
    var style = mapDiv.style;
    style.height = height + 'px';

    var point = new navitime.geo.LatLng('${mNowLat}', '${mNowLng}');
    map = new navitime.geo.Map('map', point, 19);

    var moveendFunc = function() {
      let data = JSON.stringify({
        hotelId: selectedHotelId,
        lat: map.getCenter().getLat(),
        lng: map.getCenter().getLng()
      });
      selectedHotelId = '0';
      alert("moveEnd:" + data)
    }

    navitime.geo.util.addListener(map, 'panend', moveendFunc);
  }

  function deletePins() {
    for (var key in staticPins) {
      navitime.geo.util.removeListener(keys[key]);
      staticPins[key].setVisible(false);
  
      delete keys[key];
      delete staticPins[key];
    }
  }

  function fit(range) {
    var center = map.getCenter();
    var rangeValue = range * 0.0090133729745762
    var top = new navitime.geo.LatLng(String(parseFloat(center.getLat()) - rangeValue), center.getLng());
    var reDrawSettings = navitime.geo.Util.calcAutomaticAdjustmentViewPort(map, [top, center]);

    map.moveTo(center, reDrawSettings.zoom);
  }

  function moveTo(lat, lng) {
    map.panTo(new navitime.geo.LatLng(lat, lng));
  }

  function addNowPosition(lat, lng) {
    var point = new navitime.geo.LatLng(lat, lng);

    if (nowPosition) {
        nowPosition.setVisible(false);
    }

    eval("nowPosition = new navitime.geo.overlay.Pin({" +
         "icon:'https://assets.example/api/SyriMexAppAPI/image/icon_now_small.png'," +
         "position:point," +
         "draggable:false," +
         "map:map," +
         "title:''" +
         "});");
    nowPosition.setZIndex(1);
  }

  function addHotelPin(id, title, lat, lng) {
    var point = new navitime.geo.LatLng(lat, lng);

    eval("staticPins[" + id + "] = new navitime.geo.overlay.Pin({" +
         "icon:'https://assets.example/api/SyriMexAppAPI/image/icon_off_small.png'," +
         "position:point," +
         "draggable:false," +
         "map:map," +
         "title:title" +
         "});");

    var clickFunc = function() {
      selectedHotelId = String(id);
      moveTo(lat, lng);
    }

    keys[id] = eval("navitime.geo.util.addListener(staticPins[" + id + "], 'touchend', clickFunc);");
  }

  function changeHotelPin(id, isSelect) {
    if (isSelect) {
      eval("staticPins[" + id + "].setIcon('https://assets.example/api/SyriMexAppAPI/image/icon_on_small.png');");
      eval("staticPins[" + id + "].setZIndex(2);");
    } else {
      eval("staticPins[" + id + "].setIcon('https://assets.example/api/SyriMexAppAPI/image/icon_off_small.png');");
      eval("staticPins[" + id + "].setZIndex(0);");
    }    
  }

  function getCenter() {
    let data = JSON.stringify({
      lat: map.getCenter().getLat(),
      lng: map.getCenter().getLng()
    });
  
    return data;
  }

  function getRadius() {
    var center = map.getCenter();
    var leftTop = map.getBounds().getNorthWest();

    var distance1 = distance(center.getLat(), center.getLng(), leftTop.getLat(), center.getLng());
    var distance2 = distance(center.getLat(), center.getLng(), center.getLat(), leftTop.getLng());

    if (distance1 > distance2) {
      return distance2;
    } else {
      return distance1;
    }
  }

  function distance(lat1, lng1, lat2, lng2) {
    lat1 *= Math.PI / 180;
    lng1 *= Math.PI / 180;
    lat2 *= Math.PI / 180;
    lng2 *= Math.PI / 180;
    return 6371 * Math.acos(Math.cos(lat1) * Math.cos(lat2) * Math.cos(lng2 - lng1) + Math.sin(lat1) * Math.sin(lat2));
  }

  function getHeight() {
    return window.innerHeight + 'px';
  }
  //-->
  </script>
</head>
<body onload="init()">
  <div id="map" style="width:100%">
  </div>
</body>
</html>
"""
    }

    /**
     * Forwards to the hosting activity and does nothing when there is none.
     */
    fun showWebView(url: String, isSkipCheck: Boolean = false) {
        mainActivity?.showWebView(url, isSkipCheck)
    }

    fun logClickEvent(clickEvent: String) {
        mainActivity?.logClickEvent(clickEvent)
    }

    /**
     * Registered as a property initializer, like requestPermissionResult below, because the
     * Activity Result API refuses registration once the fragment has started.
     */
    private val resolutionResult =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result: ActivityResult? ->
            if (result?.resultCode == Activity.RESULT_OK) {
                // The settings were turned on, so this continues as the success path in setup
                // does; any other result code leaves the screen.
                if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissionResult.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION
                        )
                    )
                } else {
                    mainActivity?.showLoading()

                    mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper())
                }
            } else {
                back()
            }
        }

    private val requestPermissionResult =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions: Map<String, Boolean>? ->
            if (permissions?.get(Manifest.permission.ACCESS_FINE_LOCATION) == true) {
                mainActivity?.showLoading()

                mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper())
            } else {
                mainActivity?.dismissLoading()

                Handler(Looper.getMainLooper()).postDelayed({
                    mainActivity?.showMessage(getString(R.string.get_gps_failure)) {
                        back()
                    }
                }, 1000L)
            }
        }
}
