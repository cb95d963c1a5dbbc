/*
 * Keeps the app's shared helpers in one companion object. Small settings (language, random
 * parameter, fixed token, modal text, versions, booking names, face-image flag, push token) are
 * stored in the default SharedPreferences and written with synchronous commit. Other helpers build
 * request parameters, query strings, tokens, picker lists, dates, fades, QR bitmaps and lottery
 * picks. commonCheck copies server common data into CommonConst and uses getVersionName,
 * getLastVersion and saveLastVersion to show a version prompt only once per version. goNext and
 * goDeepLinkNext send URLs to login, web view or top screens, setting BaseActivity's static flags
 * on the way.
 */
package jp.co.syrimex.reservation.common

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.UrlQuerySanitizer
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.webkit.MimeTypeMap
import android.webkit.WebView

import androidx.preference.PreferenceManager

import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.journeyapps.barcodescanner.BarcodeEncoder

import java.math.BigInteger
import java.net.URLEncoder
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.spec.RSAPublicKeySpec
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import javax.crypto.Cipher

import jp.co.syrimex.reservation.R
import jp.co.syrimex.reservation.api.ApiCommonData
import jp.co.syrimex.reservation.api.AreaInfo
import jp.co.syrimex.reservation.api.CommonModel
import jp.co.syrimex.reservation.api.RangeInfoChoice
import jp.co.syrimex.reservation.view.BaseActivity
import jp.co.syrimex.reservation.view.LoginActivity
import jp.co.syrimex.reservation.view.MainActivity

import kotlin.system.exitProcess

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Has only a companion object, so every helper is called as CommonUtil.name without creating an
 * instance.
 */
class CommonUtil {
    companion object {
        /**
         * 言語コードを保存処理
         */
        fun setLanguageCode(
            context: Context,
            lang: String
        ) {
            // getLanguageCode reads the same "locale_lang" key back.
            val pref =
                PreferenceManager.getDefaultSharedPreferences(context)
            val editor = pref.edit()
            editor.putString(
                "locale_lang",
                lang
            )
            // commit writes to disk before it returns, on the calling thread. The success flag it
            // returns is not checked.
            editor.commit()
        }

        /**
         * 言語コードを取得処理
         *
         * @param context コンテキスト
         *
         * @return 言語コード
         */
        fun getLanguageCode(context: Context): String? {
            val pref = PreferenceManager.getDefaultSharedPreferences(context)
            // Returns the default empty string when no code has been saved.
            return pref.getString("locale_lang", "")
        }

        fun getLanguageCodeForUrl(context: Context): String {
            var lang = ""
            if (getLanguageCode(context) == "") {
            } else {
            }
            return lang
        }

        /**
         * パラメータの設定
         *
         * @param context コンテキスト
         * @param isTop TOP用リクエスト
         *
         * @return 共通パラメータ
         */
        fun createCommonParam(
            context: Context,
            isTop: Boolean = false
        ): MutableMap<String, Any> {
            // The map is mutable so callers can add request-specific entries. The language falls
            // back to empty, device_type is fixed at 2, and is_top comes from the flag, so
            // createCommonParam(ctx, true) gives is_top=1.
            return mutableMapOf(
                Pair("lang_cd", getLanguageCode(context) ?: "") // 言語コード
                , Pair("external_api_auth_key", "") // グループ外部予約サービス利用時発行されるキーを指定します。
                , Pair("group_top_id", "") // TOPを表示させるグループIDを指定します。
                , Pair("app_version", getVersionName(context)) // アプリバージョン
                , Pair("device_type", 2) // デバイス識別
                , Pair("is_top", if (isTop) 1 else 0) // TOP画面判断フラグ
            )
        }

        /**
         * 共通部分関数
         */
        fun commonCheck(
            baseActivity: BaseActivity,
            data: ApiCommonData
        ) {
            // Runs on the main dispatcher because the branches show dialogs and start activities.
            // The call returns before the block runs.
            GlobalScope.launch(Dispatchers.Main) {
                // ---------------------------------------------------------------------------------
                // バージョンアップチェックして、バージョンアップさせる場合
                // ---------------------------------------------------------------------------------
                // 2...バージョンアップあり（アラートを表示 ⇒ スキップ可能）
                // 3...バージョンアップあり（アラートを表示 ⇒ ストアに飛ばして強制アップ）
                when (data.version_up_status) {
                    // The skippable prompt appears once per installed version. The saved last
                    // version is compared with the current one and overwritten before the dialog
                    // opens. For example, current 1.2.0 against saved 1.1.0 shows the prompt and
                    // saves 1.2.0, and the next check in 1.2.0 skips it.
                    2 -> {
                        if (CommonUtil.getVersionName(baseActivity) != CommonUtil.getLastVersion(
                                baseActivity
                            )
                        ) {
                            // 最後のアプリケーションバージョンを保存
                            CommonUtil.saveLastVersion(baseActivity)
                            baseActivity.showConfirm(data.version_up_msg ?: "",
                                baseActivity.getString(
                                    R.string.update
                                ),
                                baseActivity.getString(R.string.cancel)
                            ) {
                                // Only a true result opens the store URL. Any other result closes
                                // the prompt and the app carries on.
                                if (it) {
                                    baseActivity.startActivity(
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse(data.store_url)
                                        )
                                    )
                                    // Ends the process with status 1 right after the store view is
                                    // started, so the app does not keep running in this version.
                                    exitProcess(1)
                                }
                            }
                        }
                    }
                    3 -> {
                        // The forced case has no version check and no cancel choice. The message
                        // shows on every call, and its callback always opens the store and exits.
                        baseActivity.showMessage(data.version_up_msg ?: "") {
                            baseActivity.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(data.store_url)
                                )
                            )
                            exitProcess(1)
                        }
                    }
                }

                // エリアマップの設定処理
                data.area?.let {
                    // A null or empty area list keeps the previous CommonConst.area.
                    if (it.isNotEmpty() == true) {
                        CommonConst.area = data.area
                    }
                }

                // commonDataの保存処理
                CommonConst.commonData = data

                // CO2排出量設定
                if (data.carbon_offset_two_day_before > 0 && data.carbon_offset_day_before > 0) {
                    // Both values are replaced only when both are positive. A pair such as 0 and 5
                    // leaves both previous values in place.
                    CommonConst.beforeCo2 = data.carbon_offset_two_day_before
                    CommonConst.afterCo2 = data.carbon_offset_day_before
                }
            }
        }

        /**
         * ランダムパラメータのセット.
         *
         * @param baseActivity BaseActivity
         * @param randParam string
         * @param func () -> Unit
         */
        fun setRandParam(
            baseActivity: BaseActivity,
            randParam: String,
            func: (() -> Unit)
        ) {
            // With a non-empty parameter, the common API call is put off 1000 ms on the main
            // looper and func runs in its callback. The new parameter is committed at once, before
            // the delayed call fires.
            if (randParam.isNotEmpty() == true && getRandParam(baseActivity) != null) {
                Handler(Looper.getMainLooper()).postDelayed({
                    // The second argument tells the common call whether the caller is a
                    // MainActivity.
                    CommonModel.instance.common(
                        baseActivity, (baseActivity is MainActivity)
                    ) {
                        func()
                    }
                }, 1000)
                val prefs = PreferenceManager.getDefaultSharedPreferences(baseActivity)
                val editor = prefs.edit()
                editor.putString(
                    "rand_param", randParam
                )
                editor.commit()
            } else {
                // An empty parameter is still saved, replacing any earlier value, and func runs
                // straight away on the calling thread with no API call.
                val prefs = PreferenceManager.getDefaultSharedPreferences(baseActivity)
                val editor = prefs.edit()
                editor.putString(
                    "rand_param", randParam
                )
                editor.commit()
                func()
            }
        }

        /**
         * ランダムパラメータ取得.
         *
         * @return URLエンコードしたランダムパラメータ.
         */
        fun getRandParam(context: Context): String {
            val pref = PreferenceManager.getDefaultSharedPreferences(context)
            // The stored value is URL-encoded as UTF-8, so "a b&c" comes back as "a+b%26c".
            return URLEncoder.encode(pref.getString("rand_param", ""), "UTF-8")
        }

        /**
         * 固定トークンのセット.
         *
         * @param fixedToken トークン.
         */
        fun setFixedToken(
            context: Context,
            fixedToken: String? = null
        ) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            // Passing null, the default, makes SharedPreferences remove the key, so
            // setFixedToken(context) clears the token and getFixedToken then falls back to its
            // default.
            editor.putString(
                "fixed_token", fixedToken
            )
            editor.commit()
        }

        /**
         * 固定トークンの取得.
         *
         * @return URLエンコードしたトークン.
         */
        fun getFixedToken(context: Context): String {
            val pref = PreferenceManager.getDefaultSharedPreferences(context)
            // Encoded the same way as getRandParam. loadWebView sends this encoded form as a
            // header.
            return URLEncoder.encode(pref.getString("fixed_token", ""), "UTF-8")
        }

        /**
         * 前回表示したモーダルとモーダルでないかチェック.
         *
         * @return 前回と異なる場合 true.
         */
        fun checkModal(
            context: Context,
            title: String,
            body: String
        ): Boolean {
            // Both the previous title and body are read, and the method returns false only when
            // both match.
            val oldTitle =
                PreferenceManager.getDefaultSharedPreferences(context).getString("modal_title", "")
            val oldBody =
                PreferenceManager.getDefaultSharedPreferences(context).getString("modal_body", "")

            // A sequence ("A","x") then ("A","x") then ("A","y") returns true, false, true,
            // because each new pair replaces the stored one.
            if (oldTitle == title && oldBody == body) {
                return false
            }
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            editor.putString("modal_title", title)
            editor.putString("modal_body", body)
            editor.commit()

            return true
        }

        /**
         * 配列をつなぎ合わせてクエリにする
         */
        fun buildQuery(
            param: MutableList<Pair<String, String>>
        ): String {
            // The first pair is prefixed with "?" and later pairs with "&", so [(a,1),(b,2)] gives
            // "?a=1&b=2". Keys and values are not encoded here, so callers must pass encoded text.
            var returnStr = ""
            for (row in param) {
                returnStr += if (returnStr.isNotEmpty()) {
                    "&${row.first}=${row.second}"
                } else {
                    "?${row.first}=${row.second}"
                }
            }
            return returnStr
        }

        /**
         * 暗号化処理
         *
         * @param plainText 設定する値
         */
        fun encrypt(plainText: String): String? {
            val publicKeyString = "".toByteArray()
            val publicKeyEspString = "".toByteArray()
            // RSAPublicKeySpec takes the modulus first and the public exponent second.
            // BigInteger(byte[]) reads each array as a big-endian two's-complement number.
            val publicKeySpec = RSAPublicKeySpec(
                BigInteger(
                    publicKeyEspString
                ),
                BigInteger(
                    publicKeyString
                )
            )

            val keyFactory = KeyFactory.getInstance("RSA")

            val publicKey = keyFactory.generatePublic(
                publicKeySpec
            )

            // OAEP padding is randomized, so the same plaintext gives a different ciphertext on
            // each call.
            val encryptCipher = Cipher.getInstance(
                "RSA/NONE/OAEPPadding"
            )
            encryptCipher.init(
                Cipher.ENCRYPT_MODE, publicKey
            )

            // Base64.DEFAULT inserts line breaks into long output. getToken URL-encodes the
            // result, so those breaks and the "+", "/" and "=" characters are escaped.
            return Base64.encodeToString(
                encryptCipher.doFinal(
                    plainText.toByteArray(Charsets.UTF_8)
                ),
                Base64.DEFAULT
            )
        }

        /**
         * トークン取得
         */
        fun getToken(): String {
            // The plaintext is API_SALT, an underscore and the current Unix time in seconds.
            val timestamp = CommonUtil.getTimestamp()
            val utf = CommonUtil.encrypt(
                CommonConst.API_SALT + "_" + timestamp
            )
            // A null result from encrypt is turned into an empty string before URL encoding.
            return URLEncoder.encode(utf ?: "", "UTF-8")
        }

        /**
         * タイムスタンプを作成.
         *
         * @return タイムスタンプ.
         */
        fun getTimestamp(): Long {
            // Integer division truncates, so 1700000000999 ms becomes 1700000000 seconds.
            return (System.currentTimeMillis() / 1000L)
        }

        /**
         * アプリのバージョンを取得.
         *
         * @param context コンテキスト.
         * @return アプリのバージョン.
         */
        fun getVersionName(context: Context): String {
            val packageManager = context.packageManager
            var version = ""
            try {
                // On any exception the stack trace is printed and the initial value is returned.
                version = packageManager.getPackageInfo(
                    context.packageName, 0
                ).versionName
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return version
        }

        /**
         * 最後のアプリケーションのバージョンを保存.
         *
         * @param context コンテキスト.
         */
        fun saveLastVersion(context: Context) {
            // Records the current versionName, which commonCheck compares against to show the
            // skippable update prompt only once per version.
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            editor.putString(
                "last_version", getVersionName(context)
            )
            editor.commit()
        }

        /**
         * 最後のアプリケーションのバージョンを取得.
         *
         * @param context コンテキスト.
         * @return 最後のアプリケーションのバージョン
         */
        fun getLastVersion(context: Context): String? {
            val pref = PreferenceManager.getDefaultSharedPreferences(context)
            // Defaults to an empty string when nothing has been saved. This differs from any
            // non-empty version name, so the first skippable-update check after install shows the
            // prompt.
            return pref.getString("last_version", "")
        }

        /**
         * Keeps input order, turning each choice into (value as text, label).
         */
        fun createDataList(
            rangeInfo: List<RangeInfoChoice>
        ): ArrayList<Pair<String, String>> {
            val dataList: ArrayList<Pair<String, String>> = arrayListOf<Pair<String, String>>()
            for (row in rangeInfo) {
                dataList.add(
                    Pair(
                        row.value.toString(), row.label
                    )
                )
            }
            return dataList
        }

        fun createDataList(
            context: Context,
            value: Int
        ): ArrayList<Pair<String, String>> {
            val dataList: ArrayList<Pair<String, String>> = arrayListOf<Pair<String, String>>()

            // The resource is a typed array whose items point to string arrays. Item 0 of each
            // becomes the key and item 1 the label, and an item with fewer than two strings
            // throws.
            val ta = context.resources.obtainTypedArray(
                value
            )

            for (i in 0 until ta.length()) {
                val valueId = ta.getResourceId(
                    i, -1
                )
                // getResourceId returns the default -1 when an entry is not a resource reference,
                // so such entries are skipped.
                if (valueId == -1) continue
                val array = context.resources.getStringArray(
                    valueId
                )

                dataList.add(
                    Pair(
                        array[0], array[1]
                    )
                )
            }
            // Releases the TypedArray once the loop is done. It must not be used after this call.
            ta.recycle()

            return dataList
        }

        /**
         * An optional leading entry keyed "0" holds the start text. Then numbers 1..limit follow,
         * so limit 3 with a start gives keys "0", "1", "2", "3", and a limit below 1 gives only
         * the start entry.
         */
        fun createDataList(
            context: Context,
            limit: Int,
            start: Int?,
            oneText: Int,
            manyText: Int
        ): ArrayList<Pair<String, String>> {
            val dataList: ArrayList<Pair<String, String>> = arrayListOf<Pair<String, String>>()

            if (start != null) {
                val startName = context.getString(start)
                dataList.add(Pair("0", startName))
            }

            // The label formats the number and a text resource: oneText for 1 and manyText for
            // every other number.
            for (i in 1..limit) {
                if (i == 1) {
                    dataList.add(
                        Pair(
                            i.toString(), String.format("", i, context.getString(oneText))
                        )
                    )
                } else {
                    dataList.add(
                        Pair(
                            i.toString(), String.format("", i, context.getString(manyText))
                        )
                    )
                }
            }
            return dataList
        }

        /**
         * Same as the limit version but over first..last. If first is 0 and start is given, two
         * entries share key "0". If first > last, no numbered entries are added.
         */
        fun createDataList(
            context: Context,
            first: Int,
            last: Int,
            start: Int?,
            oneText: Int,
            manyText: Int
        ): ArrayList<Pair<String, String>> {
            val dataList: ArrayList<Pair<String, String>> = arrayListOf<Pair<String, String>>()

            if (start != null) {
                val startName = context.getString(start)
                dataList.add(Pair("0", startName))
            }

            // Only a row equal to 1 uses oneText, so a range 2..5 uses manyText throughout.
            for (row in first..last) {
                if (row == 1) {
                    dataList.add(
                        Pair(
                            row.toString(), String.format("", row, context.getString(oneText))
                        )
                    )
                } else {
                    dataList.add(
                        Pair(
                            row.toString(), String.format("", row, context.getString(manyText))
                        )
                    )
                }
            }

            return dataList
        }

        /**
         * No leading entry is added here, and the text resource comes before the number in the
         * format arguments, the reverse of the overloads above.
         */
        fun createDataList(
            context: Context,
            first: Int,
            last: Int,
            text: Int
        ): ArrayList<Pair<String, String>> {
            val dataList: ArrayList<Pair<String, String>> = arrayListOf<Pair<String, String>>()

            for (row in first..last) {
                dataList.add(
                    Pair(
                        row.toString(), String.format("", context.getString(text), row)
                    )
                )
            }
            return dataList
        }

        fun createDataList(
            context: Context,
            area: List<AreaInfo>
        ): ArrayList<Pair<String, String>> {
            val dataList: ArrayList<Pair<String, String>> = arrayListOf<Pair<String, String>>()

            // The first entry, keyed "0", is the generic area label.
            dataList.add(Pair("0", context.getString(R.string.area)))
            for (row in area) {
                // Areas missing a code or a name are left out.
                if (row.area_cd != null && row.area_name != null) {
                    // When CommonConst.hotelListMap has the code, the hotel count is added in
                    // full-width parentheses, so "Tokyo" with 3 hotels becomes "Tokyo（3）". A null
                    // map gives the bare name, and a null list under the code shows 0.
                    val value = if (CommonConst.hotelListMap?.containsKey(row.area_cd) == true) {
                        "${row.area_name}（${CommonConst.hotelListMap?.get(row.area_cd)?.size ?: 0}）"
                    } else {
                        "${row.area_name}"
                    }
                    dataList.add(Pair(row.area_cd!!, value))
                }
            }
            return dataList
        }

        fun getTodayStr(): String {
            // Uses the device's default locale and time zone.
            return SimpleDateFormat(
                "yyyy-MM-dd"
            ).format(
                Date()
            )
        }

        fun getCheckinDateStr(chekinStr: String): String {
            // parse throws ParseException for text not in yyyy-MM-dd form, and it is not caught
            // here.
            val date = SimpleDateFormat(
                "yyyy-MM-dd"
            ).parse(
                chekinStr
            )
            return SimpleDateFormat(
                ""
            ).format(
                date
            )
        }

        fun getCheckoutDateStr(
            chekinStr: String,
            night: Int
        ): String {
            // Parses with the same pattern as getCheckinDateStr, so bad input throws in the same
            // way.
            val date = SimpleDateFormat(
                "yyyy-MM-dd"
            ).parse(
                chekinStr
            )

            // Calendar carries overflow into the month and year, so adding 2 nights to a month's
            // last day moves into the next month. A negative night count moves backward.
            val calendar = Calendar.getInstance()
            calendar.time = date

            // 泊数を加算
            calendar.add(
                Calendar.DAY_OF_MONTH, night
            )

            return SimpleDateFormat(
                ""
            ).format(
                calendar.time
            )
        }

        /**
         * The lint suppression covers the output formatter, which uses the default locale.
         */
        @SuppressLint("SimpleDateFormat")
        fun getFormattedDateString(
            dateString: String,
            from: String = "yyyy-MM-dd",
            to: String = "yyyy/MM/dd",
            locale: Locale = Locale.JAPAN
        ): String {
            // Only parsing takes the given locale, which matters for patterns with month or day
            // names. With the defaults, yyyy-MM-dd text is rewritten as yyyy/MM/dd.
            val date = SimpleDateFormat(
                from, locale
            ).parse(
                dateString
            )
            return SimpleDateFormat(
                to
            ).format(
                date
            )
        }

        fun fadeAnimation(
            view: View,
            animationDuration: Long,
            start: Float,
            end: Float,
            func: () -> Unit
        ) {
            // A fade-out (start > end) accelerates and waits one full duration before it begins,
            // so 300 ms from 1f to 0f ends 600 ms after the call. A fade-in decelerates and starts
            // at once.
            AlphaAnimation(
                start, end
            ).apply {
                when {
                    start > end -> {
                        interpolator = AccelerateInterpolator()
                        startOffset = animationDuration
                        duration = animationDuration
                    }
                    else -> {
                        interpolator = DecelerateInterpolator()
                        duration = animationDuration
                    }
                }
                // func runs when the animation ends. fillAfter is not set, so the view's drawn
                // alpha returns to normal at that point.
                setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation?) {}
                    override fun onAnimationRepeat(animation: Animation?) {}
                    override fun onAnimationEnd(animation: Animation?) = func()
                })
            }.also {
                view.startAnimation(it)
            }
        }

        /**
         * Returns true when the URL was handled here, and false so the caller handles it. Only the
         * ja prefix is matched for the registration page.
         */
        fun goNext(baseActivity: BaseActivity, url: String): Boolean {
            // ログイン状態のチェック（このURLで画面を開いた場合はtrue）
            return when {
                url.startsWith("https://go-syrimex.reservation.jp/ja/mypage/point/useSsmCoupon") || url.startsWith("https://go-syrimex.reservation.jp/en/mypage/point/useSsmCoupon") || url.startsWith(
                    "https://advance.reservation.jp/syrimex/s_sp/rsv/pnt_give_redirect.aspx"
                ) -> {
                    // A logged-in user gets the number-input screen. Otherwise login opens with
                    // the URL as KEY_NEXT_URL.
                    if (baseActivity.isLogin()) {
                        // Unregistered parameters must be allowed for the sanitizer to parse
                        // arbitrary query keys. getValue returns null when a key is absent, so
                        // ticket_number is tried before ticketno, and null is passed when both are
                        // missing.
                        val ticketNumber = UrlQuerySanitizer().also {
                            it.allowUnregisteredParamaters = true
                            it.parseUrl(
                                url
                            )
                        }.run {
                            this.getValue("ticket_number")
                                ?: this.getValue("ticketno")
                        }
                        baseActivity.showInputNumber(ticketNumber)
                    } else {
                        Intent(
                            baseActivity, LoginActivity::class.java
                        ).apply {
                            putExtra(
                                BaseActivity.KEY_NEXT_URL, url
                            )
                        }.also {
                            baseActivity.startActivity(it)
                        }
                    }
                    true
                }
                url.startsWith("https://go-syrimex.reservation.jp/ja/registrations/complete") -> {
                    baseActivity.showWebView(url)
                    true
                }
                else -> false
            }
        }

        fun goDeepLinkNext(baseActivity: BaseActivity, url: String) {
            // Custom-scheme links are routed by host, https links are rebuilt and opened, and any
            // other scheme is ignored.
            val uri = Uri.parse(url)

            if (url.startsWith("syrimex://")) {
                // Unknown hosts do nothing. "mypage" sets its flag only when logged in, while
                // "qr_loto" sets both flags whatever the login state, and each known host returns
                // to the top screen.
                when (uri.host) {
                    "mypage" -> {
                        if (baseActivity.isLogin()) {
                            BaseActivity.isShowMyPage = true
                        }
                        baseActivity.toTop()
                    }
                    "qr_loto" -> {
                        BaseActivity.isShowQrLoto = true
                        BaseActivity.isShowMyPage = true
                        baseActivity.toTop()
                    }
                    "top" -> {
                        baseActivity.toTop()
                    }
                }
            } else if (url.startsWith("https://")) {
                // 次の画面のURL取得（クエリ無し）
                val builder = uri.buildUpon().clearQuery()
                // The is_check_login parameter is dropped from the forwarded URL and only steers
                // the login check.
                var isCheckLogin = false
                // queryParameterNames is a set and getQueryParameter returns the first value, so
                // "?a=1&a=2&is_check_login=true" forwards "?a=1" with the check on.
                // getBooleanQueryParameter treats "false" or "0" as false and any other value as
                // true.
                uri.queryParameterNames.forEach {
                    if (it == "is_check_login") {
                        isCheckLogin = uri.getBooleanQueryParameter(it, false)
                    } else {
                        builder.appendQueryParameter(it, uri.getQueryParameter(it))
                    }
                }
                val nextUrl = builder.build().toString()

                // 次の画面がログイン画面をはさむか確認
                if (isCheckLogin && !baseActivity.isLogin()) {
                    // Login opens with the cleaned URL and KEY_IS_WEBVIEW set to true.
                    Intent(
                        baseActivity, LoginActivity::class.java
                    ).apply {
                        putExtra(
                            BaseActivity.KEY_NEXT_URL, nextUrl
                        )
                        putExtra(
                            BaseActivity.KEY_IS_WEBVIEW, true
                        )
                    }.also {
                        baseActivity.startActivity(it)
                    }
                } else {
                    baseActivity.showWebView(nextUrl)
                }
            }
        }

        /**
         * Encodes the text as a 512×512 QR matrix and renders it. Any exception, such as from
         * empty content, gives null.
         */
        fun generateQr(target: String): Bitmap? {
            try {
                return BarcodeEncoder().createBitmap(
                    MultiFormatWriter().encode(
                        target, BarcodeFormat.QR_CODE, 512, 512
                    )
                )
            } catch (e: Exception) {
                return null
            }
        }

        /**
         * Declared inside the companion, so callers must have CommonUtil's companion in scope to
         * use it. Kotlin's toByteArray uses UTF-8.
         */
        fun String.toMd5Hex()
                : String {
            val md5 = MessageDigest.getInstance("")
            val bytes = md5.digest(
                this.toByteArray()
            )
            val sb = StringBuilder()
            // Each digest byte becomes two lowercase hex characters, high nibble first. Masking
            // with 0xf removes the sign extension from toInt, so byte 0xAB (-85) gives 0xA then
            // 0xB, which is "ab".
            bytes.forEach { byte ->
                val code = byte.toInt()
                sb.append(
                    when (code shr 4 and 0xf) {
                        in 0..9 -> ('0'.toInt() + (code shr 4 and 0xf)).toChar()
                        else -> ('a'.toInt() + (code shr 4 and 0xf) - 0x0a).toChar()
                    }
                )
                sb.append(
                    when (code and 0xf) {
                        in 0..9 -> ('0'.toInt() + (code and 0xf)).toChar()
                        else -> ('a'.toInt() + (code and 0xf) - 0x0a).toChar()
                    }
                )
            }
            return sb.toString()
        }

        /**
         * URLの拡張子からMIMEタイプを取得.
         */
        fun getMimeType(url: String): String? {
            // Only the extension in the URL is used, not the content.
            val fileExtension = MimeTypeMap.getFileExtensionFromUrl(
                url
            ) ?: return null

            // Lowercasing with Locale.ROOT avoids locale-specific case rules.
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                fileExtension
            )?.lowercase(
                Locale.ROOT
            )
        }

        /**
         * マイページで顔画像を表示をセット.
         */
        fun setMyPageFaceImage(baseActivity: BaseActivity, isDisplay: Boolean) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(baseActivity)
            val editor = prefs.edit()
            editor.putBoolean(
                "mypage_face_image",  isDisplay
            )
            editor.commit()
        }
        /**
         * マイページで顔画像を表示するかを取得.
         */
        fun getMyPageFaceImage(baseActivity: BaseActivity): Boolean {
            val prefs = PreferenceManager.getDefaultSharedPreferences(baseActivity)
            // Defaults to false when never set.
            return prefs.getBoolean("mypage_face_image", false)
        }
        /**
         * 予約名を追加.
         */
        fun addBookingName(baseActivity: BaseActivity, name: String) {
            val bookingNameList = getBookingNameList(baseActivity)
            // A name already present is ignored and nothing is written.
            if (!bookingNameList.contains(name)) {
                bookingNameList.add(name)
                val prefs = PreferenceManager.getDefaultSharedPreferences(baseActivity)
                val editor = prefs.edit()
                // Names are stored as a set, so getBookingNameList returns them in no fixed order.
                val bookingNameSet = HashSet<String>(bookingNameList)
                editor.putStringSet("booking_name_list", bookingNameSet)
                    .apply()
                bookingNameSet.clear()
                editor.commit()
            }
        }
        /**
         * 予約名を全削除.
         */
        fun clearBookingName(baseActivity: BaseActivity) {
            // Putting a null set removes the key, so getBookingNameList then returns an empty
            // list.
            PreferenceManager.getDefaultSharedPreferences(baseActivity).edit().putStringSet("booking_name_list", null).commit()
        }
        /**
         * 予約名を取得.
         */
        fun getBookingNameList(baseActivity: BaseActivity): ArrayList<String> {
            // 現在、保存する予約名のリスト
            val prefs = PreferenceManager.getDefaultSharedPreferences(baseActivity)
            // The set from getStringSet must not be modified, so it is copied into a new ArrayList
            // that callers such as addBookingName may change.
            val bookingNameSet = prefs.getStringSet("booking_name_list", null)
            val bookingNameList = if (bookingNameSet != null) {
                ArrayList<String>(bookingNameSet) ?: ArrayList<String>()
            } else {
                ArrayList<String>()
            }
            return bookingNameList
        }
        /**
         * FCMトークンをセット
         */
        fun setFcmToken(context: Context, token: String) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            editor.putString("fcm_token", token)
            editor.commit()
        }
        /**
         * FCMトークンを取得
         */
        fun getFcmToken(context: Context): String? {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            // Returns null when no token has been saved.
            return prefs.getString("fcm_token", null)
        }

        /**
         * QRロトで当選したときに出す紙とその色のモデルを作成する
         * @return 紙の色と種類
         */
        fun getLotoWinData() : Pair<String, Int> {
            // 重複した組は出やすさの重み（mapにすると重複が消える）
            val list = listOf(
                Pair("pattern_001", arrayOf(1, 4, 5, 6, 9, 10)),
                Pair("pattern_001", arrayOf(1, 4, 5, 6, 9, 10)),
                Pair("pattern_002", arrayOf(3, 7, 10)),
                Pair("pattern_002", arrayOf(3, 7, 10)),
                Pair("pattern_003", arrayOf(1, 2, 3, 4, 5, 6, 7, 8, 9)),
                Pair("pattern_004", arrayOf(10)),
                Pair("pattern_005", arrayOf(1, 3, 5, 7, 9)),
                Pair("pattern_005", arrayOf(1, 3, 5, 7, 9)),
                Pair("pattern_006", arrayOf(5, 10)),
                Pair("pattern_006", arrayOf(5, 10)),
            )
            // 紙の種類と色を取得
            val (key, value) = list.random()
            // list.random picks each of the 10 entries equally, so patterns 001, 002, 005 and 006
            // each have chance 2/10, and 003 and 004 have 1/10. A color is then drawn evenly from
            // that pattern's array, so (pattern_004, 10) comes up 1 time in 10.
            return Pair(key, value.random())
        }

        /**
         * QRロトで外れたときに出す紙とその色のモデルを作成する
         * @return 紙の色と種類
         */
        fun getLotoLoseData() : Pair<String, Int> {
            // Each of the three patterns is chosen with chance 1/3, and a color is then drawn
            // evenly from its array.
            val map = mapOf(
                Pair("pattern_002", arrayOf(1, 2, 4, 5, 6, 8, 9)),
                Pair("pattern_004", arrayOf(1, 2, 3, 4, 5, 6, 7, 8, 9)),
                Pair("pattern_006", arrayOf(1, 2, 3, 4, 6, 7, 8, 9)),
            )
            // 紙の種類と色を取得
            val key = map.keys.random()
            // The key always comes from the map's own keys, so the lookup finds its array.
            val value = map[key] ?: arrayOf(0)
            return Pair(key, value.random())
        }

        /**
         * リクエストレビューを開く時のバージョンを保存
         * @param context コンテキスト
         */
        fun setRequestReviewVersion(context: Context) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            // Stores the current versionName under request_review_version.
            editor.putString("request_review_version", getVersionName(context))
            editor.commit()
        }

        /**
         * リクエストレビューを開く時のバージョンを取得
         * @param context コンテキスト
         */
        fun getRequestReviewVersion(context: Context): String? {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            // Returns null when nothing has been saved, so callers can tell a missing value from
            // any saved version.
            return prefs.getString("request_review_version", null)
        }
        /**
         * WebViewの読み込み
         * @param context Context
         * @param webView WebView
         * @param targetUrl 読み込むURL
         */
        fun loadWebView(context: Context, webView: WebView?, targetUrl: String) {
            val headers: MutableMap<String, String> = HashMap()
            // Every load sends syrimexApp: 1. The fixedToken header is added only when the
            // URL-encoded stored token is non-empty.
            headers["syrimexApp"] = "1"
            // tokenを存在する場合はヘッダーに追加
            val token = getFixedToken(context)
            if (token != null && token.isNotEmpty()) {
                headers["fixedToken"] = token
            }
            // A null WebView means nothing is loaded.
            webView?.loadUrl(targetUrl, headers)
        }
    }
}
