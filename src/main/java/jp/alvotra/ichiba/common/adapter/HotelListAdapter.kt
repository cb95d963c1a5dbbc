/*
 * Binds each hotel in a list to a row showing its image, name, formatted address and phone, plus a
 * WebView with the hotel's calendar, and sends row actions back to its host through three
 * callbacks. getView reuses rows through a HotelListViewHolder kept in the view's tag, so every
 * binding step must reset state a recycled row may still carry. The calendar is rendered from the
 * cached html when present, otherwise from calender_url, except that the listed hosts are opened
 * in an external browser on tap instead of being loaded. When a page finishes loading, its DOM is
 * read back into item.html, so later binds of that row render from that cache.
 */
package jp.alvotra.ichiba.common.adapter

import android.content.Context
import android.graphics.Bitmap
import android.content.Intent
import android.net.Uri
import android.util.JsonReader
import android.util.JsonToken
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import java.io.StringReader
import jp.co.syrimex.reservation.R
import jp.co.syrimex.reservation.api.HotelDetailData
import jp.co.syrimex.reservation.common.CommonUtil
import jp.co.syrimex.reservation.view.MapViewActivity
import jp.co.syrimex.reservation.view.MapViewFragment

/**
 * moveTo receives the hotel id when the row is selected, showWebView receives URLs that must open
 * outside the row, and logClickEvent receives event names; list is also handed to ArrayAdapter as
 * its backing data.
 */
class HotelListAdapter(
    context: Context,
    var list: List<HotelDetailData>,
    private val moveTo: (Long) -> Unit,
    private val showWebView: (String) -> Unit,
    private val logClickEvent: (String) -> Unit
) : ArrayAdapter<HotelDetailData>(context, 0, list) {

    /**
     * Wires the callbacks to the fragment's methods; requireContext throws if the fragment is not
     * attached when the adapter is built.
     */
    constructor(mapViewFragment: MapViewFragment, list: List<HotelDetailData>) : this(mapViewFragment.requireContext(), list,
        mapViewFragment::moveTo, { mapViewFragment.showWebView(it) }, mapViewFragment::logClickEvent)

    /**
     * Same wiring for an activity, which also serves as the adapter's context.
     */
    constructor(mapViewActivity: MapViewActivity, list: List<HotelDetailData>) : this(mapViewActivity, list,
        mapViewActivity::moveTo, { mapViewActivity.showWebView(it) }, mapViewActivity::logClickEvent)

    /**
     * A row is inflated only when convertView has no holder in its tag; otherwise the existing
     * views are rebound, so every listener, setting and load below runs again on each call.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        // UIのセットアップ
        val item = getItem(position)!!
        var viewHolder = convertView?.tag as HotelListViewHolder?
        val view: View
        if (convertView != null && convertView.tag != null) {
            view = convertView
            viewHolder = view.tag as HotelListViewHolder
        } else {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(R.layout.view_hotel_list, parent, false)
            val imageView = view.findViewById<ImageView>(R.id.image)
            val nameView = view.findViewById<TextView>(R.id.name)
            val addressView = view.findViewById<TextView>(R.id.address)
            val selectButton = view.findViewById<ImageView>(R.id.select_btn)
            val infoButton = view.findViewById<ImageView>(R.id.info_btn)
            val webView = view.findViewById<WebView>(R.id.webView)
            viewHolder = HotelListViewHolder(imageView, nameView, addressView, selectButton, infoButton, webView)
            view.tag = viewHolder
        }
        viewHolder.let {
            // 住所整形
            val address = item.zip_code.let {
                if (!it.isNullOrEmpty() && it.length >= 7) {
                    val left = it.substring(0, 3)
                    val right = it.substring(4)
                    "〒$left-$right"
                } else {
                    ""
                }
            }
            it.nameView.text = item.hi_name
            // The address text is three lines: postal line, street address and phone; the first
            // line is empty when no zip code could be formatted.
            it.addressView.text = address + "\n" + item.address + "\n" + item.tel

            // 選択ボタン
            it.selectButton.setOnClickListener {
                moveTo(item.hi_id.toLong())
            }

            // 詳細ボタン
            if (!item.official_top_url.isNullOrEmpty()) {
                // INVISIBLE, unlike GONE, still reserves the button's space in the row layout.
                it.infoButton.visibility = View.VISIBLE
            } else {
                it.infoButton.visibility = View.INVISIBLE
            }
            it.infoButton.setOnClickListener {
                if (item.official_top_url != null) {
                    item.official_top_url?.let { url ->
                        showWebView(url)
                    }
                }
            }

            it.webView.settings.javaScriptEnabled = true
            it.webView.settings.allowFileAccess = true
            it.webView.settings.builtInZoomControls = false
            it.webView.settings.domStorageEnabled = true
            it.webView.settings.loadWithOverviewMode = true
            // Removes any touch listener a recycled row installed for an external-browser host, so
            // this row's WebView handles touches normally unless the branch below sets one again.
            it.webView.setOnTouchListener(null)


            // item.html is filled by onPageFinished below, so the first bind of a hotel loads
            // calender_url and later binds render the captured page, with calender_url as the base
            // for relative links.
            val data = item.html
            if (!data.isNullOrEmpty()) {
                //Html
                it.webView.loadDataWithBaseURL(item.calender_url, data, "text/html", "UTF-8", null)
            } else {
                val urlInfo = Uri.parse(item.calender_url)
                // These hosts open in an external browser when the row's calendar is tapped.
                if (urlInfo.host == "advance.reservation.jp" ||
                    urlInfo.host == "www.lodging-brand.example" ||
                    urlInfo.host == "www.lodging-brand-global.example" ||
                    urlInfo.host == "shop.lodging-brand.example"
                ) {
                    val urlData = Uri.parse(item.calender_url)
                    val nextIntent = Intent(Intent.ACTION_VIEW, urlData)
                    // The listener consumes every touch event by returning true, so the WebView
                    // neither scrolls nor follows links; only the release of a tap starts the
                    // browser.
                    it.webView.setOnTouchListener { _, event ->
                        if (event.action == MotionEvent.ACTION_UP) context.startActivity(nextIntent)
                        true
                    }
                } else {
                    CommonUtil.loadWebView(context, it.webView, item.calender_url!!)

                }
            }
            // A new client is set on each bind so its closures refer to the current item rather
            // than the one the recycled row showed before.
            it.webView.webViewClient = object : WebViewClient() {
                override fun onReceivedHttpError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    errorResponse: WebResourceResponse?
                ) {
                    super.onReceivedHttpError(view, request, errorResponse)
                }

                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    val url = request?.url.toString()

                    return handleOverrideUrlLoading(view, url)
                }

                @Suppress("deprecation")
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    return handleOverrideUrlLoading(view, url)
                }

                // Only a load of calender_url itself stays inside the row; any other URL goes to
                // showWebView, and returning true cancels the in-row navigation. Search-list links
                // are counted first: a URL with hi_id=42 logs click_map_calendar_42 and then
                // click_map_calendar_all, while an empty or missing hi_id logs only the total.
                fun handleOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    if (url != item.calender_url) {

                        // クリックロガースタート
                        if (url?.startsWith("https://advance.reservation.jp/lodgingbrand/s_sp/rsv/search_list.aspx") == true) {
                            val uri = Uri.parse(url)
                            val hiId = uri.getQueryParameter("hi_id")
                            // hi_idパラメータが入っている場合
                            if (hiId?.isNotEmpty() == true) {
                                logClickEvent("click_map_calendar_$hiId")
                            }
                            // 全体のクリック数も記録
                            logClickEvent("click_map_calendar_all")
                        }
                        // クリックロガー終わり

                        showWebView(url!!)
                        return true
                    }
                    return false
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)

                    // The script rebuilds the page markup from the html element's inner HTML,
                    // wrapped in a doctype and an html tag.
                    val jsCode =
                        "(function() { return ('<!DOCTYPE html><html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'); })();"

                    // The callback receives the script result as a JSON-encoded string, and the
                    // lenient reader unquotes it, so the page is cached in item.html as it is. If
                    // parsing fails, html stays unchanged.
                    view?.evaluateJavascript(jsCode) { value ->
                        val reader = JsonReader(StringReader(value))
                        reader.isLenient = true
                        try {
                            // A result that is not a JSON string, such as null, leaves html
                            // untouched.
                            if (reader.peek() == JsonToken.STRING) {
                                val domStr = reader.nextString()
                                domStr?.let { item.html = it }
                            }
                        } catch (e: Exception) {
                        } finally {
                            reader.close()
                        }

                    }
                }
            }


            // Glide shows no_image if image_url cannot be loaded and scales the image to fit
            // inside the ImageView.
            Glide.with(context)
                .load(item.image_url)
                .error(R.mipmap.no_image)
                .fitCenter()
                .into(it.imageView)
        }
        return view
    }
}
