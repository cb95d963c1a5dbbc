/*
 * Builds the start screen and sets its two toolbar buttons and badge WebView according to whether
 * CommonConst.commonData reports a logged-in user. setup() runs when the view is created and again
 * on every resume. This lets the buttons switch between login with member registration and my page
 * with passport after the login state changes elsewhere. Every button action and toolbar change
 * goes through the hosting mainActivity.
 */
package jp.co.syrimex.reservation.view

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import jp.co.syrimex.reservation.R
import jp.co.syrimex.reservation.common.CommonConst

class StartFragment : BaseFragment() {
    /**
     * Root view inflated in onCreateView; it is null before then, which is why every lookup in
     * setup() uses safe calls.
     */
    var mView:View?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(R.layout.view_start, container, false)
        setup()

        return mView
    }

    override fun onResume() {
        super.onResume()

        // Running setup() again on resume shows any change in login state made while this fragment
        // was in the background.
        setup()
    }

    override fun setup() {
        // Toolbar, background and menu line are owned by the hosting activity and are reset each
        // time this screen is shown.
        mainActivity?.setStartToolbar()
        mainActivity?.setStartBackground(true)
        mainActivity?.setMenuLine(false)

        // The badge view is handed to setBadge before its visibility is decided below.
        setBadge(mView?.findViewById(R.id.badge))

        // Only is_login == 1 counts as logged in; any other value, including a null commonData,
        // takes the logged-out branch.
        if (CommonConst.commonData?.is_login == 1) {
            mView?.findViewById<ImageView>(R.id.img_left_button)?.setColorFilter(Color.WHITE)
            mView?.findViewById<ImageView>(R.id.img_left_button)?.setImageResource(R.mipmap.ic_login)
            mView?.findViewById<TextView>(R.id.left_button_text)?.text = getString(R.string.my_page)
            mView?.findViewById<LinearLayout>(R.id.left_button)?.isClickable = true
            mView?.findViewById<LinearLayout>(R.id.left_button)?.setOnClickListener {
                mainActivity?.showMyPage()
            }

            mView?.findViewById<ImageView>(R.id.img_right_button)?.setColorFilter(Color.WHITE)
            mView?.findViewById<ImageView>(R.id.img_right_button)?.setImageResource(R.mipmap.ic_qr)
            mView?.findViewById<TextView>(R.id.right_button_text)?.text = getString(R.string.my_passport)
            mView?.findViewById<LinearLayout>(R.id.right_button)?.isClickable = true
            mView?.findViewById<LinearLayout>(R.id.right_button)?.setOnClickListener {
                mainActivity?.showMyPassport()
            }

            // The badge is shown only when mypage_disp_badge_flg is 1, and hidden for any other
            // value.
            if (CommonConst.commonData?.mypage_disp_badge_flg == 1) {
                mView?.findViewById<WebView>(R.id.badge)?.visibility = View.VISIBLE
            }else {
                mView?.findViewById<WebView>(R.id.badge)?.visibility = View.GONE
            }

        }else {
            mView?.findViewById<ImageView>(R.id.img_left_button)?.setColorFilter(Color.WHITE)
            mView?.findViewById<ImageView>(R.id.img_left_button)?.setImageResource(R.mipmap.ic_login)
            mView?.findViewById<TextView>(R.id.left_button_text)?.text = getString(R.string.login)
            mView?.findViewById<LinearLayout>(R.id.left_button)?.isClickable = true
            mView?.findViewById<LinearLayout>(R.id.left_button)?.setOnClickListener {
                mainActivity?.showLogin()
            }

            // Clears the white tint set in the logged-in branch, since the same ImageView is
            // reused when the login state changes.
            mView?.findViewById<ImageView>(R.id.img_right_button)?.setColorFilter(null)
            mView?.findViewById<ImageView>(R.id.img_right_button)?.setImageResource(R.mipmap.ic_regist)
            mView?.findViewById<TextView>(R.id.right_button_text)?.text = getString(R.string.member_regist)
            mView?.findViewById<LinearLayout>(R.id.right_button)?.isClickable = true
            mView?.findViewById<LinearLayout>(R.id.right_button)?.setOnClickListener {
                mainActivity?.showMemberRegist()
            }

            // When logged out the badge is always hidden, whatever the badge flag says.
            mView?.findViewById<WebView>(R.id.badge)?.visibility = View.GONE
        }


    }
}
