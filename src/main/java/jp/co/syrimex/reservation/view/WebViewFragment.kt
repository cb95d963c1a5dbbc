/*
 * Shows one URL inside the app in a WebView; getInstance builds the fragment from a URL and a
 * skip-check flag. Before loading, onCreateView hands certain hosts to an external browser and
 * then calls back() with isForceBack set. URLs on hosts ending in reservation.jp gain app_f=1, and
 * a random parameter from CommonUtil is appended when one is available. back() walks the WebView
 * history first and falls back to the base class once history runs out or a forced exit is
 * pending.
 */
package jp.co.syrimex.reservation.view

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import jp.co.syrimex.reservation.R
import jp.co.syrimex.reservation.common.CommonUtil

class WebViewFragment : BaseWebViewFragment() {
    companion object {
        fun getInstance(paramUrl: String, paramIsSkipCheck: Boolean = false): WebViewFragment {
            val bundle = Bundle()
            bundle.putString("url", paramUrl)
            bundle.putBoolean("isSkipCheck", paramIsSkipCheck)
            val fragment = WebViewFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    var url = ""
    var isSkipCheck = false
    var mView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        url = arguments?.getString("url") ?: ""

        isSkipCheck = arguments?.getBoolean("isSkipCheck", false) ?: false
        // The flag is also stored in the base class field isBaseSkipCheck.
        isBaseSkipCheck = isSkipCheck
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        mView = inflater.inflate(R.layout.view_webview, container, false)

        setup()

        mWebview = mView?.findViewById(R.id.webView)
        mBlindfolded = mView?.findViewById(R.id.blindfolded)

        initWebView()
        // Clears the WebView cache, disk files included, before every load.
        mWebview?.clearCache(true)

        // 予約サイト、およびチェック対象の公式サイトは外部ブラウザで開く
        val urlInfo = Uri.parse(url)
        // The first host always opens externally; the other three do so only while isSkipCheck is
        // false. Returning null supplies no view, and isForceBack makes back() skip the WebView
        // history.
        if (
            urlInfo.host == "advance.reservation.jp" ||
            (!isSkipCheck && (
                urlInfo.host == "www.lodging-brand.example" ||
                urlInfo.host == "www.lodging-brand-global.example" ||
                urlInfo.host == "shop.lodging-brand.example"
            ))
        ) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
            isForceBack = true
            back()
            return null
        }

        // reservation.jp 配下の場合は app_f パラメータを付与
        if (!url.contains("app_f")) {
            val destHost = Uri.parse(url).host
            if (destHost != null) {
                if (destHost.endsWith("reservation.jp")) {
                    url = if (url.contains("?")) {
                        "$url&app_f=1"
                    } else {
                        "$url?app_f=1"
                    }
                }
            }
        }

        // rand_param を付与したURLで読み込む
        if (!url.contains("rand_param")) {
            val randParam = CommonUtil.getRandParam(requireContext())
            if (randParam != null) {
                if (randParam.isNotEmpty()) {
                    val randUrl = if (url.contains("?")) {
                        "$url&rand_param=$randParam"
                    } else {
                        "$url?rand_param=$randParam"
                    }
                    // Only the loaded URL carries rand_param; the url field keeps the version
                    // without it.
                    CommonUtil.loadWebView(requireContext(), mWebview, randUrl)
                    return mView
                }
            }
        }

        CommonUtil.loadWebView(requireContext(), mWebview, url)
        return mView
    }

    override fun onResume() {
        super.onResume()
        setup()
    }

    override fun setup() {
        mainActivity?.setCommonToolbar()
        mainActivity?.setMenuLine(true)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun back() {
        // Steps back through page history while any exists, unless a forced exit is pending; the
        // flag is reset afterwards, so only one call is forced.
        if (!isForceBack && mWebview?.canGoBack() == true) {
            mWebview?.goBack()
        } else {
            super.back()
        }
        isForceBack = false
    }
}
