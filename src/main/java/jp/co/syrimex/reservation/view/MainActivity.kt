/*
 * Hosts the app's main screen: it picks a start theme and root fragment from the launch intent,
 * shows a splash view, and loads common data before it enables the toolbar and bottom menu. reload
 * fetches common data on the main looper, sets up the root fragment and then calls dismissSplash,
 * either after member info arrives or after a one-second timer. dismissSplash runs once: it loads
 * hotel lists per area, opens any pending mNext or deep link URL, hides the splash after a delay
 * and asks for notification permission. onResume consumes the shared pmsTicket to grant points.
 */
package jp.co.syrimex.reservation.view

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.github.ksoichiro.android.observablescrollview.ScrollUtils
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import java.util.Timer
import java.util.TimerTask
import jp.co.syrimex.reservation.R
import jp.co.syrimex.reservation.api.CommonModel
import jp.co.syrimex.reservation.api.GivePointModel
import jp.co.syrimex.reservation.api.HotelListModel
import jp.co.syrimex.reservation.api.MemberInfoModel
import jp.co.syrimex.reservation.common.CommonConst
import jp.co.syrimex.reservation.common.CommonUtil

/**
 * メイン画面管理アクティビティ
 */
class MainActivity : BaseActivity() {

	/**
	 * False until the first reload callback finishes; while false, reload sets up the root
	 * fragment only when that fragment is a StartFragment.
	 */
	var isSetup: Boolean = false

	/**
	 * Splash overlay from the layout; hidden at once when launched to a specific page, otherwise
	 * three seconds after hideSplashView.
	 */
	var mSplashView: RelativeLayout? = null

	var mMenu: ImageView? = null

	/**
	 * Guards dismissSplash so that its work runs at most once; set to true up front when a direct
	 * page launch skips the splash.
	 */
	var isSplashComp: Boolean = false

	/**
	 * The launch intent's data string, opened through goNext once the splash work is done.
	 */
	var mNext: String? = null

	/**
	 * Deep link still waiting to be opened; set to null once opened so that hideSplashView does
	 * not open it twice.
	 */
	var mDeepLinkUrl: String? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// URL
		val url = intent.getStringExtra("url") ?: ""
		val isMemberPage = intent.getBooleanExtra("is_member_page", false)
		val isInputNumberPage = intent.getBooleanExtra("is_input_number_page", false)
		val isMapPage = intent.getBooleanExtra("is_map_page", false)
		// Any page flag or a non-empty url means a direct launch: it uses the normal theme and
		// marks the splash as already complete. Otherwise it uses the start theme, and isStart
		// lets onResume show the my page.
		if (isMemberPage || isInputNumberPage || url.isNotEmpty() || isMapPage) {
			setTheme(R.style.AppTheme)
			isSplashComp = true
			isStart = false
		} else {
			setTheme(R.style.AppStartTheme)
			isStart = true
		}

		// クラッシュログ取得有効
		FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)

		// FCMトピック
		val activity = this
		FirebaseMessaging.getInstance().token.addOnCompleteListener(
			OnCompleteListener<String?> { task ->
				if (!task.isSuccessful) {
					return@OnCompleteListener
				}
				val token = task.result
				// Only a token that differs from the stored one subscribes to the topic, saves the
				// token and refreshes common data, so an unchanged token does nothing on later
				// launches.
				if (token != CommonUtil.getFcmToken(this@MainActivity)) {
					FirebaseMessaging.getInstance().subscribeToTopic("sh_all")
					CommonUtil.setFcmToken(this@MainActivity, token!!)

					// 共通情報取得
					CommonModel.instance.common(
						activity,
						false
					) { }
				}
			}
		)

		if (intent.data != null) {
			mNext = intent.dataString
		}
		mDeepLinkUrl = intent.getStringExtra("deep_link")
		// An explicit "deep_link" extra takes priority over the intent data URI; the data URI is
		// used only when the extra is missing. A URL that goNext opens as mNext is then not opened
		// again as the deep link (see goNext).
		if (mDeepLinkUrl == null) {
			val data = intent?.data
			if (data != null) {
				mDeepLinkUrl = data.toString()
			}
		}

		setContentView(R.layout.activity_main)

		// After recreation the fragment manager restores the existing fragment in the container,
		// so it is added only on a fresh start to avoid a duplicate.
		if (savedInstanceState == null) {
			// The flags are checked in this order, so a member page flag wins over a url. Example:
			// is_map_page=true with url="x" opens a WebViewFragment.
			val fragment = when {
				isMemberPage -> MemberFragment()
				isInputNumberPage -> InputNumberFragment(intent.getStringExtra("ticket_no"))
				url.isNotEmpty() -> WebViewFragment.getInstance(url)
				isMapPage -> MapViewFragment()
				else -> {
					isBackToTop = false
					StartFragment()
				}
			}
			supportFragmentManager.beginTransaction()
				.setReorderingAllowed(true)
				.add(R.id.container, fragment, null)
				.commit()
		}

		mSplashView = findViewById(R.id.splash)
		try {
			mSplashView?.visibility = View.VISIBLE
			val txt_version = findViewById<TextView>(R.id.version)
			txt_version?.text = "Ver. 3.5.3"
		} catch (e: Exception) {
			// nop
		}
		if (!isSplashComp) {
			mSplashView?.visibility = View.VISIBLE
		} else {
			mSplashView?.visibility = View.GONE
		}
		mMenu = findViewById(R.id.menu)

		setToolbar()
		// The toolbar starts fully transparent, with the logo and my page icon hidden and the menu
		// icon white over the start background.
		mToolbar?.setBackgroundColor(ScrollUtils.getColorWithAlpha(0F, android.R.color.white))
		mLogoView?.alpha = 0F
		mMyPageView?.alpha = 0F
		mMenu?.setColorFilter(Color.WHITE)
		mMyPageView?.visibility = View.INVISIBLE

		setSupportActionBar(mToolbar)
		findViewById<LinearLayout>(R.id.menu_search).setOnClickListener {
			showSearchDialog()
		}
		findViewById<LinearLayout>(R.id.menu_confirm).setOnClickListener {
			val url = String.format(
				"https://booking.example/%s/mypage/reservations?displaytype=1",
				CommonUtil.getLanguageCode(this)
			)
			showWebView(url)
		}
		findViewById<RelativeLayout>(R.id.menu_member).setOnClickListener { showMyPassport() }
		findViewById<LinearLayout>(R.id.menu_point).setOnClickListener { showPoint() }
		findViewById<LinearLayout>(R.id.menu_ticket).setOnClickListener { showTicket() }
		// QR/Loto
		setQrLoto()

		// These flags are reset before reload, so its first callback treats the screen as not yet
		// set up.
		isInitTop = false
		isSetup = false
		reload()
	}

	/**
	 * リロード
	 */
	fun reload() {
		// A pending back-to-top request finishes the activity unless the root is already a
		// StartFragment; in that case it shows loading and reloads in place.
		if (isBackToTop) {
			if (rootFragment !is StartFragment) {
				finish()
				return
			}
			showLoading()
			isBackToTop = false
		}

		CommonModel.instance.common(this, true) { result ->
			val handler = Handler(Looper.getMainLooper())
			// The API callback is moved to the main looper because it touches views and fragments.
			handler.post {
				dismissLoading()
				isTop = true
				setBottomMenu()
				// Example: on the first reload with a MemberFragment root, isSetup is false, so
				// setup is skipped. Later reloads set up any root fragment.
				if (isSetup || rootFragment is StartFragment) {
					rootFragment?.setup()
				}

				isSetup = true
				if (isBackToTop) {
					isBackToTop = false
					// The QR/Loto screen opens only when a back-to-top reload had isShowQrLoto set
					// and the returned qr_loto_flg is 2. That flag is cleared first so the screen
					// opens once.
					if (isShowQrLoto && result != null) {
						val data = result.data
						if (data != null) {
							if (data.qr_loto_flg == 2) {
								isShowQrLoto = false
								showQrLoto()
							}
						}
					}
				}

				val commonData = CommonConst.commonData
				// ログインしている場合はユーザ情報取得
				if (commonData != null && commonData.is_login == 1) {
					// A logged-in user (is_login == 1) waits for member info before the splash is
					// dismissed. Anyone else gets a fixed one-second delay on a Timer thread, and
					// dismissSplash posts its own work back to the main looper.
					MemberInfoModel.instance.getMemberInfo(this) { dismissSplash() }
				} else {
					// タイマー
					val timer = Timer()
					timer.schedule(object : TimerTask() {
						override fun run() {
							dismissSplash()
							// 一度きりなのでタイマーのスレッドも終わらせる
							timer.cancel()
						}
					}, 1000)
				}
			}
		}
	}

	/**
	 * インテント処理
	 * @param intent
	 */
	override fun onNewIntent(intent: Intent?)
	{
		super.onNewIntent(intent)

		// A new intent is handled like the launch intent: the deep_link extra first, then the data
		// URI. Common data is fetched before the link opens, and the link is cleared afterwards.
		mDeepLinkUrl = intent?.getStringExtra("deep_link")
		if (mDeepLinkUrl != null) {
			showLoading()
			// 共通情報取得
			CommonModel.instance.common(this, true, false) { _ ->
				dismissLoading()
				CommonUtil.goDeepLinkNext(this, mDeepLinkUrl!!)
				this.mDeepLinkUrl = null
			}
		} else {
			val data = intent?.data
			if (data != null) {
				showLoading()
				mDeepLinkUrl = data.toString()

				CommonModel.instance.common(this, true, false) { _ ->
					dismissLoading()
					CommonUtil.goDeepLinkNext(this, mDeepLinkUrl!!)
					this.mDeepLinkUrl = null
				}

			}
		}
	}

	/**
	 * 起動時の初期化完了
	 */
	fun dismissSplash() {
		if (!isSplashComp) {
			// isTop is set in the reload callback before dismissSplash can be reached from there,
			// so a call that comes earlier does nothing and leaves isSplashComp false.
			if (isTop) {
				isSplashComp = true

				val activity = this
				val handler = Handler(Looper.getMainLooper())

				handler.post {
					// The map is cleared and refilled, one request per area that has an area_cd.
					// Each reply is stored under its own area code and the requests are not
					// awaited, so the map fills in later.
					CommonConst.hotelListMap.clear()

					// ホテル一覧(エリア別)
					CommonConst.area?.forEach {
						it.area_cd?.let { area_cd ->
							HotelListModel.getInstance().getFacilityListByArea(
								this,
								area_cd
							) { result -> result?.data?.hotels?.hotel?.let { CommonConst.hotelListMap[area_cd] = it } }
						}
					}

					if (activity.isLogin()) {
						// ユーザ情報取得
						MemberInfoModel.instance.getMemberInfo(this) {
							// For logged-in users, mNext and hideSplashView wait for a fresh
							// member info fetch. Otherwise they run at once, and goNext always
							// runs before hideSplashView.
							if (activity.mNext != null) {
								activity.goNext(activity.mNext!!)
							}
							activity.hideSplashView()
						}
					} else {
						if (activity.mNext != null) {
							activity.goNext(activity.mNext!!)
							activity.hideSplashView()
						} else {
							activity.hideSplashView()
						}
					}

					// タイマー
					val timer = Timer()
					// The notification permission check runs 500 ms later on the UI thread, once,
					// and then the timer thread is cancelled.
					timer.schedule(object : TimerTask() {
						override fun run() {
							runOnUiThread { checkNotificationPermission() }
							timer.cancel()
						}
					}, 500)
				}
			}
		}
	}

	/**
	 * mNext の遷移。goNext が開いた URL はディープリンクとしてもう一度開かない
	 */
	private fun goNext(next: String) {
		// Example: a launch with a data URI and no deep_link extra sets mNext and mDeepLinkUrl to
		// the same string. If goNext reports that it handled it, the deep link is cleared, so
		// hideSplashView does not open it again.
		if (CommonUtil.goNext(this, next) && next == mDeepLinkUrl) mDeepLinkUrl = null
	}

	/**
	 * スプラッシュビュー非表示
	 */
	internal fun hideSplashView() {
		// A pending deep link opens before the splash fades; the splash stays visible for 3000 ms
		// after this call.
		if (mDeepLinkUrl != null) {
			CommonUtil.goDeepLinkNext(this, mDeepLinkUrl!!)
			mDeepLinkUrl = null
		}

		val handler = Handler(Looper.getMainLooper())
		handler.postDelayed({
			mSplashView?.visibility = View.GONE
		}, 3000)
	}

	override fun afterCommonApi() {
	}

	override fun onResume() {
		super.onResume()
		initNavigationDrawerData()

		setBottomMenu()
		isInitTop = true

		// The PMS ticket is used only when the member info, its passport and a non-empty
		// ssm_member_id are all present. Any missing link clears the ticket and shows the
		// get_failure message.
		if (pmsTicket != null && pmsTicket!!.isNotEmpty()) {
			// PMS
			val member = CommonConst.memberInfo
			if (member != null) {
				val passport = member.member_info
				if (passport != null) {
					if (passport.ssm_member_id != null && passport.ssm_member_id!!.isNotEmpty()) {
						val handler = Handler(Looper.getMainLooper())
						// The posted block reads memberInfo again and uses !! on it, so it depends
						// on memberInfo still being set when the block runs.
						handler.post {
							val member = CommonConst.memberInfo
							if (member!!.member_info.ssm_member_id.isNotEmpty()) {
								// ポイント付与
								if (pmsTicket != "error") {
									showLoading()

									GivePointModel.instance
										.givePoint(this, pmsTicket ?: "") {
											dismissLoading()
											pmsTicket = null
										}
								} else {
									pmsTicket = null
									showMessage(getString(R.string.get_failure))
								}
							} else {
								pmsTicket = null
							}
						}
					} else {
						pmsTicket = null
						showMessage(getString(R.string.get_failure))
					}
				} else {
					pmsTicket = null
					showMessage(getString(R.string.get_failure))
				}
			} else {
				pmsTicket = null
				showMessage(getString(R.string.get_failure))
			}
		}

		// パスポート表示
		if (isShowMyPage && isStart) {
			isShowMyPage = false
			showMyPage()
		}
	}

	override fun onPause() {
		super.onPause()
	}

	override fun onDestroy() {
		super.onDestroy()
	}

	override fun onRestoreInstanceState(savedInstanceState: Bundle) {
		super.onRestoreInstanceState(savedInstanceState)
	}

	/**
	 * 許可結果
	 * @param requestCode
	 * @param permissions
	 * @param grantResults
	 */
	override fun onRequestPermissionsResult(
		requestCode: Int,
		permissions: Array<String?>,
		grantResults: IntArray,
	) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)

		// Only the camera request code is handled here. The camera starts when the first result is
		// granted, and a denial or an empty result shows start_camera_failure.
		if (requestCode == REQUEST_CAMERA_PERMISSION) {
			if (grantResults.isNotEmpty()
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED
			) {
				// カメラ機能開始
				startCamera()
			} else {
				// カメラ権限なし
				showMessage(getString(R.string.start_camera_failure))
			}
		}
	}

	/**
	 * プッシュ通知許可
	 */
	internal fun checkNotificationPermission() {
		try {
			val permission = ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.POST_NOTIFICATIONS
			)

			// The request is made only when the permission is not granted and no rationale is due.
			// Any exception from the check or the request is swallowed, so this never interrupts
			// the splash sequence.
			if (permission == PackageManager.PERMISSION_GRANTED
				|| shouldShowRequestPermissionRationale(
					Manifest.permission.POST_NOTIFICATIONS
				)
			) {
			} else {
				ActivityCompat.requestPermissions(
					this,
					arrayOf(Manifest.permission.POST_NOTIFICATIONS),
					418931
				)
			}

		} catch (e: Exception) {
		}
	}

	/**
	 * ルートフラグメント取得
	 * @return フラグメント
	 */
	val rootFragment: BaseFragment?
		get() {
			// Returns null when the container is empty or holds a fragment that is not a
			// BaseFragment.
			val f = supportFragmentManager.findFragmentById(R.id.container)
			return if (f is BaseFragment) f else null
		}

	/**
	 * ボトムメニュー設定
	 */
	fun setBottomMenu() {
		val activity = this
		val handler = Handler(Looper.getMainLooper())
		handler.post {
			val common_data = CommonConst.commonData

			// Only is_login == 1 counts as logged in; null common data is treated as logged out.
			// Logged out, search stays enabled, while confirm, point and ticket are disabled and
			// greyed, and the member tab opens login instead of the passport.
			if (common_data != null && common_data.is_login == 1) {
				findViewById<LinearLayout>(R.id.menu_search).isEnabled = true
				findViewById<ImageView>(R.id.img_menu_search).setColorFilter(
					ContextCompat.getColor(
						activity,
						R.color.menu_color
					)
				)
				findViewById<TextView>(R.id.menu_search_text).setTextColor(
					ContextCompat.getColor(
						activity,
						R.color.menu_color
					)
				)

				findViewById<LinearLayout>(R.id.menu_confirm).isEnabled = true
				findViewById<ImageView>(R.id.img_menu_confirm).setColorFilter(
					ContextCompat.getColor(
						activity,
						R.color.menu_color
					)
				)
				findViewById<TextView>(R.id.menu_confirm_text).setTextColor(
					ContextCompat.getColor(
						activity,
						R.color.menu_color
					)
				)

				findViewById<RelativeLayout>(R.id.menu_member).setOnClickListener { showMyPassport() }

				findViewById<LinearLayout>(R.id.menu_point).isEnabled = true
				findViewById<ImageView>(R.id.img_menu_point).setColorFilter(
					ContextCompat.getColor(
						activity,
						R.color.menu_color
					)
				)
				findViewById<TextView>(R.id.menu_point_text).setTextColor(
					ContextCompat.getColor(
						activity,
						R.color.menu_color
					)
				)

				findViewById<LinearLayout>(R.id.menu_ticket).isEnabled = true
				findViewById<ImageView>(R.id.img_menu_ticket).setColorFilter(
					ContextCompat.getColor(
						activity,
						R.color.menu_color
					)
				)
				findViewById<TextView>(R.id.menu_ticket_text).setTextColor(
					ContextCompat.getColor(
						activity,
						R.color.menu_color
					)
				)
			} else {
				findViewById<LinearLayout>(R.id.menu_search).isEnabled = true
				findViewById<ImageView>(R.id.img_menu_search).setColorFilter(
					ContextCompat.getColor(
						activity,
						R.color.menu_color
					)
				)
				findViewById<TextView>(R.id.menu_search_text).setTextColor(
					ContextCompat.getColor(
						activity,
						R.color.menu_color
					)
				)

				findViewById<LinearLayout>(R.id.menu_confirm).isEnabled = false
				findViewById<ImageView>(R.id.img_menu_confirm).setColorFilter(
					ContextCompat.getColor(
						activity,
						R.color.menu_disable_color
					)
				)
				findViewById<TextView>(R.id.menu_confirm_text).setTextColor(
					ContextCompat.getColor(
						activity,
						R.color.menu_disable_color
					)
				)

				findViewById<RelativeLayout>(R.id.menu_member).setOnClickListener { showLogin() }

				findViewById<LinearLayout>(R.id.menu_point).isEnabled = false
				findViewById<ImageView>(R.id.img_menu_point).setColorFilter(
					ContextCompat.getColor(
						activity,
						R.color.menu_disable_color
					)
				)
				findViewById<TextView>(R.id.menu_point_text).setTextColor(
					ContextCompat.getColor(
						activity,
						R.color.menu_disable_color
					)
				)

				findViewById<LinearLayout>(R.id.menu_ticket).isEnabled = false
				findViewById<ImageView>(R.id.img_menu_ticket).setColorFilter(
					ContextCompat.getColor(
						activity,
						R.color.menu_disable_color
					)
				)
				findViewById<TextView>(R.id.menu_ticket_text).setTextColor(
					ContextCompat.getColor(
						activity,
						R.color.menu_disable_color
					)
				)
			}

			// The bottom menu is redrawn after the color and enabled state change.
			val layout = findViewById<LinearLayout>(R.id.bottom_menu)
			if (layout != null) {
				layout.invalidate()
			}
		}
	}

	/**
	 * メニュー区切り線設定
	 * @param visible
	 */
	fun setMenuLine(visible: Boolean) {
		// INVISIBLE keeps the line's space in the layout, so the layout does not shift when the
		// line is toggled.
		findViewById<View>(R.id.menu_line).visibility = if (visible) View.VISIBLE else View.INVISIBLE
	}

	/**
	 * The start screen's toolbar has white icons, shows my page, and hides the back button and
	 * logo.
	 */
	fun setStartToolbar() {
		findViewById<ImageView>(R.id.mypage).visibility = View.VISIBLE
		findViewById<ImageView>(R.id.menu).setColorFilter(Color.WHITE)
		findViewById<ImageView>(R.id.mypage).setColorFilter(Color.WHITE)
		findViewById<View>(R.id.back).visibility = View.GONE
		findViewById<View>(R.id.logo).visibility = View.GONE
	}

	/**
	 * The member screen's toolbar hides my page and shows back and the logo, with a black menu
	 * icon.
	 */
	fun setMemberToolbar() {
		findViewById<ImageView>(R.id.mypage).visibility = View.GONE
		findViewById<ImageView>(R.id.menu).setColorFilter(Color.BLACK)
		findViewById<View>(R.id.back).visibility = View.VISIBLE
		findViewById<View>(R.id.logo).visibility = View.VISIBLE
	}

	fun setCommonToolbar() {
		findViewById<ImageView>(R.id.mypage).visibility = View.VISIBLE
		findViewById<ImageView>(R.id.menu).setColorFilter(Color.BLACK)
		findViewById<ImageView>(R.id.mypage).setColorFilter(Color.BLACK)
		findViewById<View>(R.id.back).visibility = View.VISIBLE
		findViewById<View>(R.id.logo).visibility = View.VISIBLE
	}

	fun setStartBackground(visible: Boolean) {
		findViewById<View>(R.id.main_background).visibility = if (visible) View.VISIBLE else View.INVISIBLE
	}

	fun onBack(@Suppress("UNUSED_PARAMETER") view: View) {
		// A MemberFragment root returns to the top screen; any other BaseFragment handles back
		// itself, and a null root is ignored.
		val fragment = rootFragment
		if (fragment is MemberFragment) {
			toTop()
		} else {
			if (fragment != null) fragment.back()
		}
	}

	fun onLogo(@Suppress("UNUSED_PARAMETER") view: View) {
		showMyPage()
	}

	override fun next() {
	}

	/**
	 * pmsTicket is stored in the companion object, so the value survives activity instances until
	 * onResume uses it and clears it.
	 */
	companion object {
		/**
		 * ポイントPMS
		 */
		var pmsTicket: String? = null
	}

}
