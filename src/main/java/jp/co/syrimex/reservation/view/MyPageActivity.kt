/*
 * Shows the member's page. On creation it asks MemberInfoModel for the member's data, then fills
 * in the rank images, name, member ID, QR code, point balance with any expiring points, and one
 * row per past reservation. The checkout-declare switch mirrors checkout_declare_status in
 * CommonConst.commonData. setCheckoutDeclare rewrites the switch from that status and re-arms
 * isSwitchInit one main-loop pass later, so only a change made by the user reaches
 * callCheckoutDeclareApi. On resume, a pending pmsTicket held in the companion object is sent to
 * GivePointModel and then cleared, and a completion or error dialog follows. Menu handlers open
 * site pages through showWebView, and the scan dialog leads to a camera permission check and a QR
 * scan.
 */
package jp.co.syrimex.reservation.view

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.google.zxing.integration.android.IntentIntegrator
import java.util.Locale
import jp.co.syrimex.reservation.R
import jp.co.syrimex.reservation.api.CheckoutDeclareModel
import jp.co.syrimex.reservation.api.CheckoutDeclareResult
import jp.co.syrimex.reservation.api.GivePointModel
import jp.co.syrimex.reservation.api.GivePointResult
import jp.co.syrimex.reservation.api.MemberInfoModel
import jp.co.syrimex.reservation.api.MemberInfoResult
import jp.co.syrimex.reservation.common.CommonConst
import jp.co.syrimex.reservation.common.CommonUtil

class MyPageActivity : BaseActivity() {

    /**
     * The request code passed to requestPermissions in startCameraWithCheck.
     * onRequestPermissionsResult compares against it to recognise the camera answer.
     */
    override val REQUEST_CAMERA_PERMISSION = 20000
    /**
     * Filled from the member-info response. It prefers name_pronunciation and falls back to name
     * when that is null or empty, which is the reverse of the order used for the displayed name.
     */
    var targetName: String? = null
    /**
     * The member's QR payload. It is drawn on the page and in the passport dialog, and
     * showMyPassport refuses to open while it is null or empty.
     */
    var ssmMemberQr: String? = null
    /**
     * Help text from the member-info response, shown as HTML by onCheckoutDeclareHelp. The help
     * icon stays hidden while it is null or empty.
     */
    var checkoutDeclareHelp: String? = null
    /**
     * Gate for the switch listener. It is false while setCheckoutDeclare sets isChecked from code,
     * so that change does not call the API. It turns true one main-loop pass later.
     */
    var isSwitchInit = false

    /**
     * Companion fields are shared by every instance of this activity and outlive any one of them.
     * A value left here by one page is still seen by the next page's onResume.
     */
    companion object {
        var ciNo: String? = null
        var pmsTicket: String? = null
    }

    /**
     * Overrides next from BaseActivity with no action on this screen.
     */
    override fun next() {
    }

    // region lifecycle events

    /**
     * マイページ
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mypage)
        val context = this
        val mainContext: Context = this@MyPageActivity
        setToolbar()
        // Lets the content draw behind the system bars while keeping a stable layout. The flags
        // are applied only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val decorView = findViewById<View>(android.R.id.content)
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        }
        val renewalMessage: TextView = findViewById<TextView>(R.id.renewal_message)
        renewalMessage.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG)
        renewalMessage.setLinkTextColor(ContextCompat.getColor(mainContext, R.color.renewal_message_link_text))
        renewalMessage.setTextColor(ContextCompat.getColor(mainContext, R.color.renewal_message_link_text))
        // The renewal notice opens an external page in the browser rather than in the in-app web
        // view.
        renewalMessage.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                showRenewalMessage()
            }
        })
        // The badge web view is set up here. setCheckoutDeclare later shows or hides it according
        // to mypage_disp_badge_flg.
        val badge = findViewById<WebView>(R.id.badge)
        setBadge(badge)
        // The declare row and help icon start hidden. setCheckoutDeclare and the member-info
        // callback reveal them once data decides it.
        findViewById<RelativeLayout>(R.id.checkoutDeclare).visibility = View.GONE // 離模申告マイページ表示
        findViewById<ImageView>(R.id.checkoutDeclareHelp).visibility = View.GONE // 離模申告マイページ表示（?）
        val commonData = CommonConst.commonData
        // The switch is shown only when checkout_declare_flg is exactly 1. A null commonData also
        // hides it.
        if (commonData?.checkout_declare_flg == 1) {
            // 離模申告マイページ表示
            findViewById<Switch>(R.id.checkoutDeclareSwitch).visibility = View.VISIBLE // 離模申告マイページ表示
        } else {
            findViewById<Switch>(R.id.checkoutDeclareSwitch).visibility = View.GONE // 離模申告マイページ表示
        }
        // The API is called only when the user moves the switch away from the server's status.
        // With status 1 or 3 and the switch turned on, flag 1 is sent; with status 2 and the
        // switch turned off, flag 0 is sent. Any other combination resets the switch to match the
        // status without a call.
        findViewById<Switch>(R.id.checkoutDeclareSwitch).setOnCheckedChangeListener (CompoundButton.OnCheckedChangeListener { _, isChecked ->
            if (isSwitchInit == false) return@OnCheckedChangeListener;
            if (
                (CommonConst.commonData?.checkout_declare_status == 1 && isChecked) ||
                (CommonConst.commonData?.checkout_declare_status == 3 && isChecked) ||
                (CommonConst.commonData?.checkout_declare_status == 2 && !isChecked)
            ) {
                callCheckoutDeclareApi(if (isChecked) 1 else 0)
            } else {
                setCheckoutDeclare()
            }
        })
        // showLoading is paired with the dismissLoading that runs first inside the callback posted
        // to mHandler. Every view update below therefore happens in that posted runnable.
        showLoading()
        // マイページ顧客情報
        MemberInfoModel.instance.getMemberInfo(context) { result: MemberInfoResult? ->
            mHandler?.post(object: Runnable {
                override fun run() {
                    dismissLoading()
                    // A null result or a non-empty error list shows a message and then closes the
                    // page, so the screen is never left half filled.
                    if (result == null) {
                        showMessage(getString(R.string.get_failure)) {
                            finish()
                        }
                    } else if (result.errors != null && result.errors!!.size != 0) {
                        showMessage(result.errors) {
                            finish()
                        }
                    } else {
                        // The rank code picks matching header and icon images. An unknown or null
                        // code falls back to the bronze header with no icon.
                        when(result.data!!.rank_info?.current_rank_cd) {
                            "SLV" -> {
                                findViewById<ImageView>(R.id.header_background).setImageResource(R.mipmap.img_mypage_back_slv)
                                findViewById<ImageView>(R.id.icon_rank).setImageResource(R.mipmap.ic_rank_slv)
                            }
                            "GLD" -> {
                                findViewById<ImageView>(R.id.header_background).setImageResource(R.mipmap.img_mypage_back_gld)
                                findViewById<ImageView>(R.id.icon_rank).setImageResource(R.mipmap.ic_rank_gld)
                            }
                            "BRZ" -> {
                                findViewById<ImageView>(R.id.header_background).setImageResource(R.mipmap.img_mypage_back_brz)
                                findViewById<ImageView>(R.id.icon_rank).setImageResource(R.mipmap.ic_rank_brz)
                            }
                            else -> {
                                findViewById<ImageView>(R.id.header_background).setImageResource(R.mipmap.img_mypage_back_brz)
                                findViewById<ImageView>(R.id.icon_rank).setImageDrawable(null)
                            }
                        }
                        // ciNo is written only here. onResume and showMyPassport both wait on it
                        // being set, so neither acts before member info has loaded at least once.
                        ciNo = result.data!!.member_info.ssm_member_id
                        ssmMemberQr = result.data!!.member_info.ssm_member_qr
                        targetName = result.data!!.member_info.name_pronunciation
                        if (targetName == null || targetName!!.isEmpty()) {
                            targetName = result.data!!.member_info.name
                        }
                        // The visible name prefers name and falls back to name_pronunciation when
                        // it is empty.
                        var name = result.data!!.member_info.name
                        if (name.isEmpty()) {
                            name = result.data!!.member_info.name_pronunciation
                        }
                        findViewById<ImageView>(R.id.qr).setImageBitmap(CommonUtil.generateQr(ssmMemberQr!!))
                        // The QR card becomes tappable only after the data arrives, and tapping it
                        // opens the larger passport dialog.
                        findViewById<CardView>(R.id.qr_area).isClickable = true
                        findViewById<CardView>(R.id.qr_area).setOnClickListener(object: View.OnClickListener {
                            override fun onClick(v: View?) {
                                showMyPassport()
                            }
                        });
                        findViewById<TextView>(R.id.rank_status).setText(result.data!!.rank_info?.current_rank_name)
                        // The rank-up area is shown only for a non-empty achievement_conditions
                        // string, which is rendered as compact HTML.
                        if (result.data!!.rank_info?.achievement_conditions != null && result.data!!.rank_info?.achievement_conditions!!.isNotEmpty()) {
                            findViewById<RelativeLayout>(R.id.rankup_message_area).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.rankup_message).setText(HtmlCompat.fromHtml(result.data!!.rank_info?.achievement_conditions ?: "", HtmlCompat.FROM_HTML_MODE_COMPACT))
                        } else {
                            findViewById<RelativeLayout>(R.id.rankup_message_area).visibility = View.GONE
                        }
                        // "%,d" groups the digits with the default locale's separator, so 12345
                        // becomes "12,345" before it is placed in the point string.
                        findViewById<TextView>(R.id.point_status).setText(getString(R.string.point, String.format("%,d", result.data!!.member_info.enabled_point)))
                        // The expiry notice and the caution icon further down both depend on
                        // expired_point being greater than zero.
                        if (result.data!!.member_info.expired_point > 0) {
                            findViewById<RelativeLayout>(R.id.point_message_area).visibility = View.VISIBLE
                            var expiredDate = ""
                            // Japanese keeps expired_date exactly as received. Other languages
                            // reparse it as yyyy/MM/dd and print it in the "MMMM dd, yyyy" pattern
                            // with US month names. A null date becomes an empty string first.
                            if (CommonUtil.getLanguageCode(mainContext) == Locale.JAPANESE.language) {
                                expiredDate = result.data!!.member_info.expired_date ?: ""
                            } else {
                                expiredDate = result.data!!.member_info.expired_date ?: ""
                                expiredDate = CommonUtil.getFormattedDateString(expiredDate, "yyyy/MM/dd", "MMMM dd, yyyy", Locale.US)
                            }
                            val expiredPoint = getString(R.string.point, String.format("%,d", result.data!!.member_info.expired_point))
                            val message = getString(R.string.point_expired_message, expiredDate, expiredPoint)
                            findViewById<TextView>(R.id.point_message).setText(HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_COMPACT))
                        } else {
                            findViewById<RelativeLayout>(R.id.point_message_area).visibility = View.GONE
                        }
                        checkoutDeclareHelp = result.data!!.checkout_declare_help
                        if (checkoutDeclareHelp == null || checkoutDeclareHelp!!.isEmpty()) {
                            findViewById<ImageView>(R.id.checkoutDeclareHelp).visibility = View.GONE // 離模申告マイページ表示（?）
                        } else {
                            findViewById<ImageView>(R.id.checkoutDeclareHelp).visibility = View.VISIBLE // 離模申告マイページ表示（?）
                        }
                        findViewById<TextView>(R.id.name).setText(name)
                        findViewById<TextView>(R.id.member_id).setText(ciNo)
                        if (result.data!!.member_info.expired_point > 0) {
                            findViewById<ImageView>(R.id.ic_caution).visibility = View.VISIBLE
                        } else {
                            findViewById<ImageView>(R.id.ic_caution).visibility = View.GONE
                        }
                        // 利用履歴
                        if (result.data!!.reservation_info.rsv != null && result.data!!.reservation_info.rsv!!.isNotEmpty()) {
                            val usageHistory = findViewById<LinearLayout>(R.id.usageHistory)
                            usageHistory.visibility = View.VISIBLE
                            if (result.data!!.reservation_info.rsv != null) {
                                for (data in result.data!!.reservation_info.rsv!!) {
                                    // Each row is inflated without a parent and then appended. Its
                                    // button opens rsv_url in the web view and does nothing when
                                    // that URL is null.
                                    val view = LayoutInflater.from(context).inflate(R.layout.view_usage_history, null)
                                    view.findViewById<TextView>(R.id.hotel_name).setText(data.hotel_name)
                                    view.findViewById<TextView>(R.id.date).setText(data.rsv_date)
                                    view.findViewById<TextView>(R.id.book_btn).setOnClickListener(object: View.OnClickListener {
                                        override fun onClick(v: View?) {
                                            if (data.rsv_url != null) {
                                                showWebView(data.rsv_url!!)
                                            }
                                        }
                                    })
                                    usageHistory.addView(view)
                                }
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * onResume
     */
    override fun onResume() {
        super.onResume()
        // A ticket is processed only once ciNo is known. It is cleared on every outcome, so it is
        // sent at most once.
        if (ciNo != null && pmsTicket != null) {
            // The literal "error" marks a ticket that could not be obtained. It produces only the
            // failure message, with no API call, and the ticket is then cleared.
            if (pmsTicket == "error") {
                showMessage(getString(R.string.get_failure))
                pmsTicket = null
            } else {
                showLoading()
                // ポイントのインポート
                GivePointModel.instance.givePoint(this, pmsTicket!!) { result: GivePointResult? ->
                    pmsTicket = null
                    dismissLoading()
                    if (result != null && result.result == 0) {
                        showComplete()
                    } else {
                        // Only the first error's message and link are used. A missing or blank
                        // message falls back to the generic failure text, and a missing link hides
                        // the contact button.
                        var errorMessage: String? = null
                        var errorLink: String? = null
                        if (result != null && result.errors != null && result.errors!!.size > 0) {
                            errorMessage = result.errors!![0].errorMessage
                            errorLink = result.errors!![0].errorLink
                        }
                        if (errorMessage == null || errorMessage.isBlank()) {
                            errorMessage = getString(R.string.get_failure)
                        }
                        showErrorMessage(errorMessage!!, errorLink)
                    }
                }
            }
        }
    }

    /**
     * onDestroy
     */
    override fun onDestroy() {
        super.onDestroy()
        // なんもなし
    }

    /**
     * Refreshes the declare row from the current CommonConst.commonData whenever this hook is
     * called.
     */
    override fun afterCommonApi() {
        setCheckoutDeclare()
    }
    // endregion lifecycle events

    // region private methods
    private fun callCheckoutDeclareApi(checkoutDeclareFlg: Int) {
        showLoading()
        CheckoutDeclareModel.instance.checkoutDeclare(this, checkoutDeclareFlg) { result: CheckoutDeclareResult? ->
            dismissLoading()
            setCheckoutDeclare()
            if (result != null && result.errors != null && result.errors!!.size != 0) {
                showMessage(result.errors) {
                }
            } else if (
                result == null ||
                result.data == null ||
                result.data!!.checkout_declare_alert_message == null ||
                result.data!!.checkout_declare_alert_message!!.isEmpty()
            ) {
                showMessage(getString(R.string.checkout_declare_api_error))
            } else {
                showMessage(result.data!!.checkout_declare_alert_message)
            }
        }
    }

    /**
     * Runs on the main looper. The gate is cleared before isChecked is assigned because the
     * listener fires during that assignment and would otherwise call the API again.
     */
    fun setCheckoutDeclare() {
        Handler(Looper.getMainLooper()).post {
            isSwitchInit = false;
            val checkoutDeclareSwitch = findViewById<Switch>(R.id.checkoutDeclareSwitch)
            // ステータス	状態	文言
            // 0	表示なし	表示なし
            // 1	離模未申告	コンテンツに従う
            // 2	離模申告済	コンテンツに従う
            // 3	離模申告未選択	コンテンツに従う
            when (CommonConst.commonData?.checkout_declare_status) {
                // Statuses 1 and 3 share one layout. The off text holds checkout_declare_message,
                // or an empty string when it is null.
                1, 3 -> {
                    // 1	離模未申告	コンテンツに従う
                    // 3	離模申告未選択	コンテンツに従う
                    // ※上記の際にスイッチはOFF
                    findViewById<RelativeLayout>(R.id.checkoutDeclare).visibility = View.VISIBLE // 離模申告マイページ表示
                    findViewById<TextView>(R.id.checkoutDeclareStatusOff).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.checkoutDeclareStatusOn).visibility = View.GONE
                    findViewById<TextView>(R.id.checkoutDeclareStatusOff).setText(CommonConst.commonData?.checkout_declare_message ?: "")
                    checkoutDeclareSwitch.isChecked = false
                }
                2 -> {
                    // 2	離模申告済	コンテンツに従う
                    // ※上記の際にスイッチはON
                        findViewById<RelativeLayout>(R.id.checkoutDeclare).visibility = View.VISIBLE // 離模申告マイページ表示
                        findViewById<TextView>(R.id.checkoutDeclareStatusOff).visibility = View.GONE
                        findViewById<TextView>(R.id.checkoutDeclareStatusOn).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.checkoutDeclareStatusOn).setText(CommonConst.commonData?.checkout_declare_message ?: "")
                    checkoutDeclareSwitch.isChecked = true
                }
                else -> {
                    // 0	表示なし	表示なし
                    findViewById<RelativeLayout>(R.id.checkoutDeclare).visibility = View.GONE // 離模申告マイページ表示
                }
            }
            // 次のメインループまでスイッチを無効化する
            checkoutDeclareSwitch.isEnabled = false
            Handler(Looper.getMainLooper()).post {
                isSwitchInit = true
                // With checkout_declare_flg other than 1 the switch stays disabled and turns
                // INVISIBLE, so it keeps its space in the row. In onCreate it is GONE instead.
                checkoutDeclareSwitch.isEnabled = CommonConst.commonData?.checkout_declare_flg == 1
                if (CommonConst.commonData?.checkout_declare_flg == 1) {
                    checkoutDeclareSwitch.setVisibility(View.VISIBLE)
                } else {
                    checkoutDeclareSwitch.setVisibility(View.INVISIBLE)
                }
            }

            if (CommonConst.commonData?.mypage_disp_badge_flg == 1) {
                findViewById<WebView>(R.id.badge).visibility = View.VISIBLE
            } else {
                findViewById<WebView>(R.id.badge).visibility = View.GONE
            }
        }
    }

    /**
     * マイパスポート表示
     *
     * @param view
     */
    fun onMyPassport(view: View) {
        showMyPassport();
    }

    /**
     * ご予約確認/取消
     *
     * @param view
     */
    fun onConfirmCancel(view: View) {
        // The current language code becomes the first path segment, so each language opens its own
        // version of the site page.
        val format = String.format("https://reserve.example/%s/mypage/reservations?displaytype=1", CommonUtil.getLanguageCode(this))
        showWebView(format)
    }

    /**
     * ご利用ポイントの確認
     *
     * @param view
     */
    fun onPointList(view: View) {
        val format = String.format("https://reserve.example/%s/mypage/point/detail", CommonUtil.getLanguageCode(this))
        showWebView(format)
    }

    /**
     * ポイント加算依頼
     *
     * @param view
     */
    @Suppress("UNUSED_PARAMETER")
    fun onPointScan(view: View) {
        // Opens the scan choice dialog, whose choices lead either to the camera or to
        // InputNumberActivity.
        showSelect()
    }

    /**
     * 会員情報変更
     *
     * @param view
     */
    fun onEditMember(view: View) {
        val format = String.format("https://reserve.example/%s/mypage/member", CommonUtil.getLanguageCode(this))
        showWebView(format)
    }

    /**
     * 　マイページＦＡＱ
     *
     * @param view
     */
    fun onMyPageFaq(view: View) {
        // This page does not take the language code into account.
        showWebView("https://info.example/faq.html#pay2")
    }

    /**
     * ログアウト
     *
     * @param view
     */
    override fun onLogout(view: View) {
        // Delegates to logout from BaseActivity.
        logout()
    }

    /**
     * ホテルグループトップ
     *
     * @param view
     */
    fun onShowHotelGroupTop(view: View) {
        val format = String.format("https://reserve.example/%s", CommonUtil.getLanguageCode(this))
        showWebView(format)
    }

    /**
     * 退会の申し込み
     *
     * @param view
     */
    fun onShowDeleteMembership(view: View) {
        val format = String.format("https://reserve.example/%s/mypage/unsubscribe", CommonUtil.getLanguageCode(this))
        showWebView(format)
    }

    /**
     * (?)のヘルプ
     */
    fun onCheckoutDeclareHelp(view: View) {
        val checkoutDeclareLabel = getString(R.string.checkout_declare_label)
        showCheckoutDeclareHelp(checkoutDeclareLabel, checkoutDeclareHelp)
    }

    /**
     * 戻る
     */
    fun onBack(view: View) {
        // Steps back through the web view's history while it has one. Otherwise the back action
        // closes the page.
        if (mWebview != null && mWebview!!.canGoBack()) {
            if (mWebview != null) {
                mWebview!!.goBack()
            }
        } else {
            finish()
        }
    }

    // endregion callback

    // region sub methods
    fun showSelect() {
        // Nothing is shown when mHandler is null. The dialog cannot be cancelled by outside taps
        // or back, so only its buttons close it.
        if (mHandler != null) {
            mHandler!!.post(object: Runnable {

                @Suppress("deprecation")
                override fun run() {
                    val customDialogView = layoutInflater.inflate(R.layout.view_scan_select, null)
                    val dialog = AlertDialog.Builder(this@MyPageActivity, R.style.CustomWideDialog)
                            .setView(customDialogView)
                            .setCancelable(false)
                            .create()
                    // Reading a QR code goes through the permission check. The number and voucher
                    // choices both open InputNumberActivity, and the two close buttons only
                    // dismiss.
                    customDialogView.findViewById<LinearLayout>(R.id.read_qr).setOnClickListener(object: View.OnClickListener {
                        override fun onClick(v: View?) {
                            dialog.dismiss()
                            startCameraWithCheck()
                        }
                    })
                    customDialogView.findViewById<LinearLayout>(R.id.input_number).setOnClickListener(object: View.OnClickListener {
                        override fun onClick(v: View?) {
                            dialog.dismiss()
                            val inputNumberIntent = Intent(this@MyPageActivity, InputNumberActivity::class.java)
                            startActivity(inputNumberIntent)
                        }
                    })
                    customDialogView.findViewById<TextView>(R.id.voucher).setOnClickListener(object: View.OnClickListener {
                        override fun onClick(v: View?) {
                            dialog.dismiss()
                            val inputNumberIntent = Intent(this@MyPageActivity, InputNumberActivity::class.java)
                            startActivity(inputNumberIntent)
                        }
                    })
                    customDialogView.findViewById<ImageView>(R.id.close_btn_01).setOnClickListener(object: View.OnClickListener {
                        override fun onClick(v: View?) {
                            dialog.dismiss()
                        }
                    })
                    customDialogView.findViewById<ImageView>(R.id.close_btn_02).setOnClickListener(object: View.OnClickListener {
                        override fun onClick(v: View?) {
                            dialog.dismiss()
                        }
                    })
                    dialog.show()
                }
            })
        }
    }

    // UIで申請する権限を与えていてもシステムでは許可されていないため、そのシステム側の許可を取る処理になっている
    @Suppress("deprecation")
    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the camera permission is requested with this code, so checking the first grant
        // result is enough to decide.
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera()
            } else {
                // 不许可的处理
                showMessage(getString(R.string.start_camera_failure))
            }
        }
    }
    private fun startCameraWithCheck() {
        // With permission already granted the scanner starts at once. Otherwise the system prompt
        // appears and onRequestPermissionsResult continues the flow.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            startCamera()
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA),
                REQUEST_CAMERA_PERMISSION
            )
        }
    }
    override fun startCamera() {
        // IntentIntegrator launches QrReadActivity for a result, limited to QR codes, with the
        // orientation locked and the given prompt.
        val integrator = IntentIntegrator(this)
        integrator.setPrompt("Scan a QR code")
        integrator.setCaptureActivity(QrReadActivity::class.java)
        integrator.setOrientationLocked(true)
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
        integrator.initiateScan()
    }

    override fun showMyPassport() {
        // Returns silently until the member-info callback has supplied both the member ID and the
        // QR payload.
        if (ciNo == null || ciNo!!.isEmpty() || ssmMemberQr == null || ssmMemberQr!!.isEmpty()) {
            return
        }
        if (mHandler != null) {
            mHandler!!.post(object: Runnable {
                @SuppressLint("InflateParams")
                override fun run() {
                    val customDialogView = layoutInflater.inflate(R.layout.view_my_passport, null)
                    val dialog = AlertDialog.Builder(this@MyPageActivity, R.style.CustomMiddleDialog)
                            .setView(customDialogView)
                            .setCancelable(false)
                            .create()
                    val qr = customDialogView.findViewById<ImageView>(R.id.qr)
                    qr.setImageBitmap(CommonUtil.generateQr(ssmMemberQr!!))
                    val customer_id = customDialogView.findViewById<TextView>(R.id.customer_id)
                    customer_id.setText(ciNo)
                    customDialogView.findViewById<ImageView>(R.id.close_btn_01).setOnClickListener(object: View.OnClickListener {
                        override fun onClick(v: View?) {
                            dialog.dismiss()
                        }
                    })
                    customDialogView.findViewById<ImageView>(R.id.close_btn_02).setOnClickListener(object: View.OnClickListener {
                        override fun onClick(v: View?) {
                            dialog.dismiss()
                        }
                    })
                    dialog.show()
                }
            })
        }
    }

    /**
     * Confirms a successful point import. Every button on it only dismisses the dialog.
     */
    fun showComplete() {
        if (mHandler != null) {
            mHandler!!.post(object: Runnable {

                @SuppressLint("InflateParams")
                override fun run() {
                    val customDialogView = layoutInflater.inflate(R.layout.view_scan_complete, null)
                    val dialog = AlertDialog.Builder(this@MyPageActivity, R.style.CustomMiddleDialog)
                            .setView(customDialogView)
                            .setCancelable(false)
                            .create()
                    customDialogView.findViewById<TextView>(R.id.voucher).setOnClickListener(object: View.OnClickListener {
                        override fun onClick(v: View?) {
                            dialog.dismiss()
                        }
                    })
                    customDialogView.findViewById<ImageView>(R.id.close_btn_01).setOnClickListener(object: View.OnClickListener {
                        override fun onClick(v: View?) {
                            dialog.dismiss()
                        }
                    })
                    customDialogView.findViewById<ImageView>(R.id.close_btn_02).setOnClickListener(object: View.OnClickListener {
                        override fun onClick(v: View?) {
                            dialog.dismiss()
                        }
                    })
                    dialog.show()
                }
            })
        }
    }

    /**
     * A null message shows nothing, while an empty message would still open the dialog. The help
     * icon is hidden in that case, though. The message is rendered as compact HTML.
     */
    fun showCheckoutDeclareHelp(title: String, message: String?) {
        if (message == null) {
            return
        }
        if (mHandler != null) {
            mHandler!!.post(object: Runnable {

                @SuppressLint("InflateParams")
                override fun run() {
                    val customDialogView = layoutInflater.inflate(R.layout.view_checkout_declare_help, null)
                    val dialog = AlertDialog.Builder(this@MyPageActivity, R.style.CustomMiddleDialog)
                            .setView(customDialogView)
                            .setCancelable(false)
                            .create()
                    customDialogView.findViewById<TextView>(R.id.title).setText(title)
                    customDialogView.findViewById<TextView>(R.id.message).setText(HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_COMPACT))
                    customDialogView.findViewById<ImageView>(R.id.close).setOnClickListener(object: View.OnClickListener {
                        override fun onClick(v: View?) {
                            dialog.dismiss()
                        }
                    })
                    dialog.show()
                }
            })
        }
    }

    override fun showErrorMessage(message: String, link: String?) {
        if (mHandler != null) {
            mHandler!!.post(object: Runnable {
                @SuppressLint("InflateParams")
                override fun run() {
                    val customDialogView = layoutInflater.inflate(R.layout.view_error_message, null)
                    val dialog = AlertDialog.Builder(this@MyPageActivity, R.style.CustomMiddleDialog)
                            .setView(customDialogView)
                            .setCancelable(false)
                            .create()
                    val errorMessage = customDialogView.findViewById<TextView>(R.id.error_message)
                    // 文字列中の「\n」を改行に置き換える
                    errorMessage.setText(message.replace("\\\\n".toRegex(), "\n"))
                    // The contact button appears only for a non-empty link and opens it in the
                    // in-app web view.
                    if (link != null && !link.isEmpty()) {
                        customDialogView.findViewById<TextView>(R.id.contact_us).visibility = View.VISIBLE
                        customDialogView.findViewById<TextView>(R.id.contact_us).setOnClickListener(object: View.OnClickListener {
                            override fun onClick(v: View?) {
                                showWebView(link)
                            }
                        })
                    } else {
                        customDialogView.findViewById<TextView>(R.id.contact_us).visibility = View.GONE
                    }
                    customDialogView.findViewById<ImageView>(R.id.close_btn_01).setOnClickListener(object: View.OnClickListener {
                        override fun onClick(v: View?) {
                            dialog.dismiss()
                        }
                    })
                    customDialogView.findViewById<ImageView>(R.id.close_btn_02).setOnClickListener(object: View.OnClickListener {
                        override fun onClick(v: View?) {
                            dialog.dismiss()
                        }
                    })
                    dialog.show()
                }
            })
        }
    }

    private fun showRenewalMessage() {
        // Picks between the Japanese notice page and the global English page by language code, and
        // opens it with ACTION_VIEW outside the app.
        if (CommonUtil.getLanguageCode(this) == Locale.JAPANESE.language) {
            val url = "https://info.example/top_information/2024#news-246"
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(url)
                )
            )
        } else {
            val url = "https://info-global.example/en/top_information/2024#news-246"
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(url)
                )
            )
        }
    }

    // endregion sub methods
}
