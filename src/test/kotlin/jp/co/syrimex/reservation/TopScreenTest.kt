package jp.co.syrimex.reservation

import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import jp.co.syrimex.reservation.view.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TopScreenTest : AppTest() {

    private fun launch(): MainActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    @Test
    fun guestTopScreenWithoutServerOpensDrawer() {
        api.shutdown()
        val activity = launch()
        val left = activity.findViewById<TextView>(R.id.left_button_text)
        idleUntil { left.text.toString() == activity.getString(R.string.login) }
        assertEquals(activity.getString(R.string.member_regist), activity.findViewById<TextView>(R.id.right_button_text).text.toString())

        activity.findViewById<View>(R.id.menu).performClick()
        // Robolectric draws no frames: the test runs the drawer's scroll steps as drawing would.
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        idleUntil { drawer.computeScroll(); drawer.isDrawerOpen(Gravity.RIGHT) }
        assertTrue(activity.findViewById<View>(R.id.nav_view).isShown)
    }
}
