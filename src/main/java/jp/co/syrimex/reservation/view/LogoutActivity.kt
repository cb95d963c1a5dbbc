/*
 * Shows the logout page for the current language inside a WebViewFragment placed in
 * R.id.container, with the window allowed to draw past the screen limits.
 */
package jp.co.syrimex.reservation.view

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import jp.co.syrimex.reservation.R
import jp.co.syrimex.reservation.common.CommonUtil

class LogoutActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_logout)

        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )

        // The fragment is added only on first creation, because after a configuration change the
        // FragmentManager restores the existing fragment and adding it again would stack a second
        // copy.
        if (savedInstanceState == null) {
            val url = String.format("https://booking.example/%s/logout", CommonUtil.getLanguageCode(this))
            supportFragmentManager.beginTransaction()
                .setReorderingAllowed(true)
                .add(R.id.container, WebViewFragment.getInstance(url), null)
                .commit()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    fun onSkip(view: View) {
        finish()
    }

    override fun next() {
        // Here next() only hides the loading indicator.
        dismissLoading()
    }
}
