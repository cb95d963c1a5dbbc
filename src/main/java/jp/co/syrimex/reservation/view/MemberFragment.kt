/*
 * Builds the member page: rank header, name, member QR code, points with an expiry notice,
 * reservation cards, a lottery banner, a badge and a checkout-declaration switch. All of it is
 * read from the shared CommonConst.memberInfo and CommonConst.commonData. onCreateView inflates
 * the layout and calls setup once, which fills every section and wires click handlers to the
 * hosting activity, web views or the external browser. Work that needs measured sizes or runs
 * after layout is posted to the main looper. setCheckoutDeclare redraws the switch from
 * commonData, and isSwitchInit keeps the switch listener from treating those redraws as user taps.
 */
package jp.co.syrimex.reservation.view

import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Space
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.text.HtmlCompat

import com.bumptech.glide.Glide

import java.util.Locale

import jp.co.syrimex.reservation.R
import jp.co.syrimex.reservation.api.CheckoutDeclareModel
import jp.co.syrimex.reservation.api.RsvData
import jp.co.syrimex.reservation.common.CommonConst
import jp.co.syrimex.reservation.common.CommonUtil

/**
 * 会員エリア
 */
class MemberFragment : BaseFragment() {
    /** ビュー */
    var mView: View? = null

    /**
     * Redraws the checkout-declaration row from commonData on a posted runnable, so any thread may
     * call it. Status 1 or 3 shows the "off" text and unchecks the switch. Status 2 shows the "on"
     * text and checks it. Any other status, including null, hides the row. isSwitchInit is cleared
     * first because setting isChecked fires the change listener right away, and that redraw must
     * not be taken as a user tap.
     */
    fun setCheckoutDeclare() {
        Handler(Looper.getMainLooper()).post {
            isSwitchInit = false
            var sw = mView?.findViewById<Switch>(R.id.checkoutDeclareSwitch)
            var status = CommonConst.commonData?.checkout_declare_status
            if(status == 1 || status == 3){
                mView?.findViewById<RelativeLayout>(R.id.checkoutDeclare)?.visibility = View.VISIBLE
                mView?.findViewById<TextView>(R.id.checkoutDeclareStatusOff)?.visibility = View.VISIBLE
                mView?.findViewById<TextView>(R.id.checkoutDeclareStatusOn)?.visibility = View.GONE
                mView?.findViewById<TextView>(R.id.checkoutDeclareStatusOff)?.text = CommonConst.commonData?.checkout_declare_message ?: ""
                sw?.isChecked = false
            }
            else if(status == 2){
                mView?.findViewById<RelativeLayout>(R.id.checkoutDeclare)?.visibility = View.VISIBLE
                mView?.findViewById<TextView>(R.id.checkoutDeclareStatusOff)?.visibility = View.GONE
                mView?.findViewById<TextView>(R.id.checkoutDeclareStatusOn)?.visibility = View.VISIBLE
                mView?.findViewById<TextView>(R.id.checkoutDeclareStatusOn)?.text = CommonConst.commonData?.checkout_declare_message ?: ""
                sw?.isChecked = true
            }
            else{
                mView?.findViewById<RelativeLayout>(R.id.checkoutDeclare)?.visibility = View.GONE
            }
            // The switch stays disabled until the nested post below runs, which happens after this
            // runnable and its listener callbacks have finished.
            sw?.isEnabled = false
            // Re-arms the listener only after the programmatic check change has settled. Here
            // INVISIBLE, not GONE, keeps the switch's space in the row when declaring is off.
            Handler(Looper.getMainLooper()).post {
                isSwitchInit = true
                sw?.isEnabled = (CommonConst.commonData?.checkout_declare_flg == 1)
                if(CommonConst.commonData?.checkout_declare_flg == 1){
                    sw?.visibility = View.VISIBLE
                }
                else{
                    sw?.visibility = View.INVISIBLE
                }
            }

            // The badge is shown only when mypage_disp_badge_flg is exactly 1; null or any other
            // value hides it.
            if(CommonConst.commonData?.mypage_disp_badge_flg == 1){
                mView?.findViewById<WebView>(R.id.badge)?.visibility = View.VISIBLE
            }
            else{
                mView?.findViewById<WebView>(R.id.badge)?.visibility = View.GONE
            }
        }
    }
    /**
     * Help text copied from memberInfo in setup. The help icon is shown only when it is non-empty,
     * and it is the message passed to the help dialog.
     */
    var checkoutDeclareHelp: String? = null
    /**
     * False while setCheckoutDeclare is applying state; the switch listener returns early until
     * the nested post sets it back to true.
     */
    var isSwitchInit = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // setup runs before the view is attached, which is why its size-dependent and image work
        // is posted rather than done inline.
        mView = inflater.inflate(R.layout.view_member, container, false)

        setup()

        return mView
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * セットアップ
     */
    override fun setup() {
        // Fills every section of the inflated view in one pass. If mainActivity or memberInfo is
        // null it returns at once and the layout keeps its inflated defaults. Later steps use
        // memberInfo!! and rely on this check.
        if(mainActivity == null || CommonConst.memberInfo == null){
            return
        }
        mainActivity?.setMemberToolbar()
        mainActivity?.setMenuLine(true)

        // ランク
        when(CommonConst.memberInfo?.rank_info?.current_rank_cd){
            "SLV" -> {
                mView?.findViewById<ImageView>(R.id.header_background)?.setImageResource(R.mipmap.img_mypage_back_slv)
                mView?.findViewById<ImageView>(R.id.icon_rank)?.setImageResource(R.mipmap.ic_rank_slv)
            }
            "GLD" -> {
                mView?.findViewById<ImageView>(R.id.header_background)?.setImageResource(R.mipmap.img_mypage_back_gld)
                mView?.findViewById<ImageView>(R.id.icon_rank)?.setImageResource(R.mipmap.ic_rank_gld)
            }
            "BRZ" -> {
                mView?.findViewById<ImageView>(R.id.header_background)?.setImageResource(R.mipmap.img_mypage_back_brz)
                mView?.findViewById<ImageView>(R.id.icon_rank)?.setImageResource(R.mipmap.ic_rank_brz)
            }
            else -> {
                // An unknown or null rank code falls back to the bronze background with no rank
                // icon.
                mView?.findViewById<ImageView>(R.id.header_background)?.setImageResource(R.mipmap.img_mypage_back_brz)
                mView?.findViewById<ImageView>(R.id.icon_rank)?.setImageDrawable(null)
            }
        }

        // 名前
        var name = CommonConst.memberInfo!!.member_info.name
        // Only an empty name falls back to the pronunciation, which may itself be empty.
        if(name.isEmpty()){
            // 名前が空なら読み仮名
            name = CommonConst.memberInfo!!.member_info.name_pronunciation
        }
        mView?.findViewById<TextView>(R.id.name)?.text = name

        // 会員id
        mView?.findViewById<TextView>(R.id.member_id)?.text = CommonConst.memberInfo!!.member_info.ssm_member_id

        // QR
        mView?.findViewById<ImageView>(R.id.qr)?.let {
            // The QR bitmap is generated from ssm_member_qr every time setup runs.
            it.setImageBitmap(CommonUtil.generateQr(CommonConst.memberInfo!!.member_info.ssm_member_qr))
        }

        mView?.findViewById<CardView>(R.id.qr_area)?.isClickable = true
        mView?.findViewById<CardView>(R.id.qr_area)?.setOnClickListener {
            mainActivity?.showMyPassport()
        }

        // 会員区分
        val current_rank_name = CommonConst.memberInfo!!.rank_info?.current_rank_name ?: ""
        mView?.findViewById<TextView>(R.id.rank_status)?.text = current_rank_name

        // ランクアップのご案内
        mView?.findViewById<TextView>(R.id.rankup_message)?.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG)
        mView?.findViewById<RelativeLayout>(R.id.rankup_message_area)?.setOnClickListener {
            showAboutRank()
        }

        // 会員ポイント
        mView?.findViewById<TextView>(R.id.point_status)?.let {
            // Uses the default locale's grouping; under a comma-grouping locale 12345 becomes
            // "12,345" before it goes into the point string.
            val enabled_point = String.format("%,d", CommonConst.memberInfo!!.member_info.enabled_point)
            it.text = getString(R.string.point, enabled_point)
        }

        // 有効期限メッセージ
        if(CommonConst.memberInfo!!.member_info.expired_point > 0){
            // 有効期限（フォーマット）
            mView?.findViewById<RelativeLayout>(R.id.point_message_area)?.visibility = View.VISIBLE
            // The expiry notice appears only for a positive expired_point. Japanese keeps the date
            // string as received. Other languages reformat it from yyyy/MM/dd to a US-English
            // month-name form, so the stored date must use slashes for that conversion to work.
            var expired_date = ""
            if(CommonUtil.getLanguageCode(requireContext()) == "ja"){
                expired_date = CommonConst.memberInfo!!.member_info.expired_date ?: ""
            }
            else{
                expired_date = CommonConst.memberInfo!!.member_info.expired_date ?: ""
                expired_date = CommonUtil.getFormattedDateString(expired_date, "yyyy/MM/dd", "MMMM dd, yyyy", Locale.US)
            }
            // ポイント
            val expired_point = String.format("%,d", CommonConst.memberInfo!!.member_info.expired_point)
            val point = getString(R.string.point, expired_point)
            // メッセージ
            var expired_message = getString(R.string.point_expired_message, expired_date, point)
            // The message resource is parsed as HTML so markup inside it is rendered.
            mView?.findViewById<TextView>(R.id.point_message)?.text = HtmlCompat.fromHtml(expired_message, HtmlCompat.FROM_HTML_MODE_COMPACT)
        }
        else{
            mView?.findViewById<RelativeLayout>(R.id.point_message_area)?.visibility = View.GONE
        }

        // 予約一覧
        mView?.findViewById<LinearLayout>(R.id.reserve_list)?.removeAllViews()
        // Walks the whole rsv list and overwrites on each match, so the last entry with future_flg
        // "0" becomes the past card and the last with "1" the next card. Other flag values are
        // ignored. The list is cleared first so a repeated setup does not duplicate cards.
        var pastReserve : RsvData? = null
        var nextReserve: RsvData? = null
        CommonConst.memberInfo?.reservation_info?.rsv?.forEach {
            if(it.future_flg == "0"){
                // 過去
                pastReserve = it
            }
            else if(it.future_flg == "1"){
                // 未来
                nextReserve = it
            }
        }

        // Space
        var dp16 = 0
        // If baseActivity is null, dp16 stays 0 and the spacers take no room.
        baseActivity?.convertDp2Px(16)?.let { dp16 = it }

        // Space
        mView?.findViewById<LinearLayout>(R.id.reserve_list)?.addView(Space(requireContext()), LinearLayout.LayoutParams(dp16, dp16))

        // With a future reservation, its card goes here; otherwise a "no reservation" card whose
        // button opens the search dialog takes the slot.
        if(nextReserve != null){
            // 次の予約
            val view = layoutInflater.inflate(R.layout.view_reserve_list_item, null)
            // Posted so the image load starts after the card is built; Glide.with(this) ties the
            // request to this fragment's lifecycle.
            Handler(Looper.getMainLooper()).post {
                val image = view.findViewById<ImageView>(R.id.image)
                Glide.with(this).load(nextReserve?.facility_img_url).centerCrop().into(image)
            }
            // 見出し
            view.findViewById<TextView>(R.id.date_label).text = getString(R.string.next_reserve)
            view.findViewById<TextView>(R.id.date_text).text = nextReserve?.checkin_date
            view.findViewById<TextView>(R.id.name_text).text = nextReserve?.hotel_name
            view.findViewById<TextView>(R.id.checkin).text = getString(R.string.check_in) + nextReserve?.checkin
            view.findViewById<TextView>(R.id.checkout).text = getString(R.string.check_out) + nextReserve?.checkout

            view.setOnClickListener {
                // このリストをタップで次回予約リストへ遷移
                mainActivity?.let {
                    val languageCode = CommonUtil.getLanguageCode(requireContext())
                    // displaytype=1 selects the upcoming list on the web page, while the
                    // past-reservation links below use displaytype=2; the language code fills the
                    // path segment.
                    var url = String.format("https://booking.inn-chain.example/%s/mypage/reservations?displaytype=1", languageCode)
                    it.showWebView(url)
                }
            }
            mView?.findViewById<LinearLayout>(R.id.reserve_list)?.addView(view)
        }
        else{
            // 予約なし
            val view = layoutInflater.inflate(R.layout.view_no_reserve_list_item, null)
            view.findViewById<LinearLayout>(R.id.search_button).isClickable = true
            view.findViewById<LinearLayout>(R.id.search_button).setOnClickListener {
                // このリストをタップで予約検索ダイアログへ遷移
                mainActivity?.showSearchDialog()
            }
            mView?.findViewById<LinearLayout>(R.id.reserve_list)?.addView(view)
        }

        // Space
        mView?.findViewById<LinearLayout>(R.id.reserve_list)?.addView(Space(requireContext()), LinearLayout.LayoutParams(dp16, dp16))

        // The past card appears only when a past reservation exists, but the link item added after
        // it always appears, so both can open the same past list.
        if(pastReserve != null){
            // 過去の予約
            val view = layoutInflater.inflate(R.layout.view_reserve_list_item, null)
            Handler(Looper.getMainLooper()).post {
                val image = view.findViewById<ImageView>(R.id.image)
                Glide.with(this).load(pastReserve?.facility_img_url).centerCrop().into(image)
            }
            // 見出し
            view.findViewById<TextView>(R.id.date_label).text = getString(R.string.past_reserve)
            view.findViewById<TextView>(R.id.date_text).text = pastReserve?.checkin_date
            view.findViewById<TextView>(R.id.name_text).text = pastReserve?.hotel_name
            view.findViewById<TextView>(R.id.checkin).text = getString(R.string.check_in) + pastReserve?.checkin
            view.findViewById<TextView>(R.id.checkout).text = getString(R.string.check_out) + pastReserve?.checkout

            view.setOnClickListener {
                // このリストをタップで過去の予約リストへ遷移
                mainActivity?.let {
                    val languageCode = CommonUtil.getLanguageCode(requireContext())
                    var url = String.format("https://booking.inn-chain.example/%s/mypage/reservations?displaytype=2", languageCode)
                    it.showWebView(url)
                }
            }
            mView?.findViewById<LinearLayout>(R.id.reserve_list)?.addView(view)
        }

        // Space
        mView?.findViewById<LinearLayout>(R.id.reserve_list)?.addView(Space(requireContext()), LinearLayout.LayoutParams(dp16, dp16))

        val view = layoutInflater.inflate(R.layout.view_past_reserve_list_item, null)
        view.isClickable = true
        view.setOnClickListener {
            // このリストをタップで過去の予約リストへ遷移
            mainActivity?.let {
                val languageCode = CommonUtil.getLanguageCode(requireContext())
                var url = String.format("https://booking.inn-chain.example/%s/mypage/reservations?displaytype=2", languageCode)
                it.showWebView(url)
            }
        }
        mView?.findViewById<LinearLayout>(R.id.reserve_list)?.addView(view)

        // Space
        mView?.findViewById<LinearLayout>(R.id.reserve_list)?.addView(Space(requireContext()), LinearLayout.LayoutParams(dp16, dp16))

        // お知らせ
        mView?.findViewById<RelativeLayout>(R.id.information)?.isClickable = true
        mView?.findViewById<RelativeLayout>(R.id.information)?.setOnClickListener {
            // 特設サイトへ遷移
            showRenewalMessage()
        }

        // INVISIBLE rather than GONE keeps the start button in layout, so its width is measured by
        // the time the posted block runs.
        mView?.findViewById<ImageView>(R.id.loto_start_button)?.visibility = View.INVISIBLE
        mView?.findViewById<RelativeLayout>(R.id.loto_result_area)?.visibility = View.INVISIBLE

        // Runs after layout. The height is set to 0.175 of the measured width, so an 800 px wide
        // button gets 140 px. Then both lottery views are hidden, and only the branch for the
        // current qr_loto_flg shows one.
        mView?.findViewById<ImageView>(R.id.loto_start_button)?.post {
            // スタートボタンの幅の縦横比を守りつつ高さを調整
            mView?.findViewById<ImageView>(R.id.loto_start_button)?.width?.let {
                mView?.findViewById<ImageView>(R.id.loto_start_button)?.layoutParams?.let { params ->
                    params.height = (it * 0.175).toInt()
                    mView?.findViewById<ImageView>(R.id.loto_start_button)?.setLayoutParams(params)
                }
            }

            // 一旦隠す
            mView?.findViewById<ImageView>(R.id.loto_start_button)?.visibility = View.GONE
            mView?.findViewById<RelativeLayout>(R.id.loto_result_area)?.visibility = View.GONE

            // Flag 2 shows the start button. Flag 3 shows the result area: 1 means win, 0 means
            // lose, and any other result leaves the area hidden while its button is still wired.
            // Any other flag shows neither view.
            if(CommonConst.commonData != null){
                // QRLotoフラグが2ならスタートボタンを表示
                if(CommonConst.commonData?.qr_loto_flg == 2){
                    mView?.findViewById<ImageView>(R.id.loto_start_button)?.visibility = View.VISIBLE
                    mView?.findViewById<ImageView>(R.id.loto_start_button)?.setOnClickListener {
                        mainActivity?.showQrLoto()
                    }
                }
                else if(CommonConst.commonData?.qr_loto_flg == 3){
                    // QRLotoフラグが3なら結果を表示
                    if(CommonConst.commonData?.qr_loto_result != null && CommonConst.commonData?.qr_loto_result == 1){
                        mView?.findViewById<TextView>(R.id.loto_result_text)?.text = getString(R.string.loto_result_win)
                        mView?.findViewById<RelativeLayout>(R.id.loto_result_area)?.visibility = View.VISIBLE
                    }
                    else if(CommonConst.commonData != null && CommonConst.commonData?.qr_loto_result == 0){
                        mView?.findViewById<TextView>(R.id.loto_result_text)?.text = getString(R.string.loto_result_lose)
                        mView?.findViewById<RelativeLayout>(R.id.loto_result_area)?.visibility = View.VISIBLE
                    }
                    mView?.findViewById<ImageView>(R.id.loto_result_button)?.isClickable = true
                    mView?.findViewById<ImageView>(R.id.loto_result_button)?.setOnClickListener {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.inn-chain.example/otoku/ssm-lotogame.html"))
                        startActivity(intent)
                    }
                }
            }

            // The information area is made visible here whatever the lottery state, and only after
            // layout.
            mView?.findViewById<RelativeLayout>(R.id.information)?.visibility = View.VISIBLE
        }

        setBadge(mView?.findViewById<WebView>(R.id.badge))

        // チェックアウト申告
        mView?.findViewById<RelativeLayout>(R.id.checkoutDeclare)?.visibility = View.GONE
        // Starts with the row and help icon hidden; setCheckoutDeclare at the end of setup decides
        // the row, and the help length decides the icon.
        mView?.findViewById<ImageView>(R.id.checkoutDeclareHelp)?.visibility = View.GONE

        // チェックアウト申告
        if(CommonConst.commonData?.checkout_declare_flg == 1){
            // Sets the first visibility; the posted step in setCheckoutDeclare later replaces GONE
            // with INVISIBLE when declaring is off.
            mView?.findViewById<Switch>(R.id.checkoutDeclareSwitch)?.visibility = View.VISIBLE
        }
        else{
            mView?.findViewById<Switch>(R.id.checkoutDeclareSwitch)?.visibility = View.GONE
        }

        checkoutDeclareHelp = CommonConst.memberInfo?.checkout_declare_help
        // The elvis binds tighter than the comparison, so a null help string counts as length 0
        // and hides the icon.
        if(checkoutDeclareHelp?.length ?: 0 > 0){
            mView?.findViewById<ImageView>(R.id.checkoutDeclareHelp)?.visibility = View.VISIBLE
        }
        else{
            // ヘルプなし
            mView?.findViewById<ImageView>(R.id.checkoutDeclareHelp)?.visibility = View.GONE
        }

        // Routes user toggles of the switch. For example, at status 1 a user turning it on reaches
        // the API with 1, and at status 2 turning it off reaches the API with 0. Every other
        // change is undone by redrawing from commonData.
        mView?.findViewById<Switch>(R.id.checkoutDeclareSwitch)?.setOnCheckedChangeListener { buttonView, isChecked ->
            if(isSwitchInit == false){
                return@setOnCheckedChangeListener
            }
            // Turning it on is only accepted at status 1 or 3.
            if(CommonConst.commonData?.checkout_declare_status != 1 &&
                CommonConst.commonData?.checkout_declare_status != 3 &&
                isChecked){
                // ステータスが1,3以外でONにされた場合は表示を戻す
                setCheckoutDeclare()
                return@setOnCheckedChangeListener
            }
            // At this point an on toggle already has status 1 or 3; an off toggle goes through
            // only at status 2.
            if(CommonConst.commonData?.checkout_declare_status == 2 ||
                isChecked){
                // ステータス2、またはONにされた場合は申告APIを呼ぶ
                callCheckoutDeclareApi(if(isChecked) 1 else 0)
                return@setOnCheckedChangeListener
            }
            // それ以外は表示を戻す
            setCheckoutDeclare()
        }

        mView?.findViewById<ImageView>(R.id.checkoutDeclareHelp)?.setOnClickListener {
            onCheckoutDeclareHelp()
        }

        // Applies the stored declaration state last, after the listener exists and while
        // isSwitchInit keeps it quiet.
        setCheckoutDeclare()
    }

    /**
     * Shows loading and sends 1 to declare or 0 to withdraw. baseActivity!! throws if the fragment
     * has no activity at call time.
     */
    private fun callCheckoutDeclareApi(checkoutDeclareFlg: Int){
        baseActivity?.showLoading()
        CheckoutDeclareModel.instance.checkoutDeclare(baseActivity!!, checkoutDeclareFlg) { response ->
            baseActivity?.dismissLoading()
            // Redraws the switch from commonData whatever the outcome, so a failed call puts the
            // switch back to the stored state.
            setCheckoutDeclare()
            // Outcomes are checked in order: a non-empty error list, then a non-empty alert
            // message. A response with neither, including a null response, ends in the generic
            // error string.
            if(response?.errors?.isNotEmpty() == true){
                // エラーあり
                baseActivity?.showMessage(response.errors){
                    // 何もしない
                }
                return@checkoutDeclare
            }
            if(response?.data?.checkout_declare_alert_message?.isNotEmpty() == true){
                baseActivity?.showMessage(response.data!!.checkout_declare_alert_message)
                return@checkoutDeclare
            }

            // エラー（画面を離れた後はフラグメントから文言を取れないため表示しない）
            if (context == null) return@checkoutDeclare
            baseActivity?.showMessage(getString(R.string.checkout_declare_api_error))
        }
    }

    /**
     * ランクについて表示
     */
    private fun showAboutRank(){
        // Posted to the main looper; builds a dialog with this term's stay count ("0" when
        // missing) and the next term's rank icon, or no icon for an unknown code. Because it is
        // not cancelable, only its two buttons close it.
        Handler(Looper.getMainLooper()).post {
            val view: View = layoutInflater.inflate(R.layout.view_about_rank, null)

            var currentTermStayCounts = CommonConst.memberInfo?.member_info?.current_term_stay_counts ?: "0"
            view.findViewById<TextView>(R.id.current_term_stay_counts).text = currentTermStayCounts
            when(CommonConst.memberInfo?.rank_info?.next_term_rank_cd){
                "SLV" -> view.findViewById<ImageView>(R.id.next_rank_icon).setImageResource(R.mipmap.ic_rank_slv)
                "GLD" -> view.findViewById<ImageView>(R.id.next_rank_icon).setImageResource(R.mipmap.ic_rank_gld)
                "BRZ" -> view.findViewById<ImageView>(R.id.next_rank_icon).setImageResource(R.mipmap.ic_rank_brz)
                else -> view.findViewById<ImageView>(R.id.next_rank_icon).setImageDrawable(null)
            }
            val dialog = AlertDialog.Builder(requireContext(), R.style.CustomWideDialog).setView(view).setCancelable(false).create()
            dialog.show()

            // もっと詳しくはこちら
            view.findViewById<LinearLayout>(R.id.more_detail).setOnClickListener {
                // The dialog is dismissed before the web view opens so it does not stay over the
                // page.
                dialog.dismiss()
                baseActivity?.showWebView("https://www.inn-chain.example/member/")
            }

            //　閉じる
            view.findViewById<TextView>(R.id.close_button).setOnClickListener {
                dialog.dismiss()
            }
        }
    }

    /**
     * お知らせ特設サイト
     */
    private fun showRenewalMessage(){
        // Opens the notice page in an external app through ACTION_VIEW. The Japanese language code
        // gets one page, and every other language gets the other.
        if(CommonUtil.getLanguageCode(requireContext()) == "ja"){
            // 日本語
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.inn-chain.example/top_information/2024#news-246"))
            startActivity(intent)
        }
        else{
            // 海外
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.inn-chain-global.example/en/top_information/2024#news-246"))
            startActivity(intent)
        }
    }

    /**
     * チェックアウト申告のヘルプクリック
     */
    fun onCheckoutDeclareHelp(){
        // The title comes from a string resource; the message is the help text saved in setup,
        // which may be null.
        var title = getString(R.string.checkout_declare_label)
        showCheckoutDeclareHelp(title, checkoutDeclareHelp)
    }

    /**
     * ヘルプ表示
     */
    fun showCheckoutDeclareHelp(title: String, message: String?){
        // Shows nothing for a null message, but an empty string still opens an empty dialog. The
        // message is parsed as HTML, and the dialog closes only through its close button.
        if(message == null){
            return
        }
        Handler(Looper.getMainLooper()).post {
            val view: View = layoutInflater.inflate(R.layout.view_checkout_declare_help, null)

            var dialog = AlertDialog.Builder(requireContext(), R.style.CustomMiddleDialog)
                .setView(view)
                .setCancelable(false)
                .create()
            view.findViewById<TextView>(R.id.title).text = title
            view.findViewById<TextView>(R.id.message).text = HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_COMPACT)
            view.findViewById<ImageView>(R.id.close).setOnClickListener {
                // 閉じる
                dialog.dismiss()
            }

            dialog.show()
        }
    }

}
