package jp.co.syrimex.reservation

import android.Manifest
import android.app.Dialog
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.drawerlayout.widget.DrawerLayout
import jp.co.syrimex.reservation.common.CommonConst
import jp.co.syrimex.reservation.common.CommonUtil
import jp.co.syrimex.reservation.view.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TopScreenTest : AppTest() {

    private fun launch(): MainActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun latestMessage(): String? =
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    @Test
    fun guestTopScreenWithoutServerOpensDrawer() {
        api.shutdown()
        val activity = launch()
        idleUntil { activity.text(R.id.left_button_text) == activity.getString(R.string.login) }
        assertEquals(activity.getString(R.string.member_regist), activity.text(R.id.right_button_text))

        activity.findViewById<View>(R.id.menu).performClick()
        // Robolectric draws no frames: the test runs the drawer's scroll steps as drawing would.
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        // computeScroll runs on every poll, so the drawer's slide advances one step each time
        // until it reports open.
        idleUntil { drawer.computeScroll(); drawer.isDrawerOpen(Gravity.RIGHT) }
        assertTrue(activity.findViewById<View>(R.id.nav_view).isShown)
    }

    @Test
    fun guestTopScreenLoadsEveryAreaAndKeepsMemberMenuDisabled() {
        val activity = launch()
        idleUntil { CommonConst.hotelListMap.size == 3 }
        assertEquals(activity.getString(R.string.login), activity.text(R.id.left_button_text))
        assertFalse(activity.findViewById<View>(R.id.menu_point).isEnabled)
        assertTrue(activity.findViewById<View>(R.id.menu_search).isEnabled)
        assertEquals(listOf("1", "2", "3"), CommonConst.hotelListMap.keys.sorted())
        assertTrue(CommonConst.hotelListMap.values.all { hotels -> hotels.isNotEmpty() })
        // The notification permission is asked once the top screen is up.
        idleUntil { shadowOf(activity).lastRequestedPermission != null }
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun memberTopScreenSendsStoredFcmTokenAndEnablesMenu() {
        signIn("member-token-1")
        CommonUtil.setFcmToken(app, "fcm-token-1")
        val activity = launch()
        idleUntil { activity.text(R.id.left_button_text) == activity.getString(R.string.my_page) }
        assertEquals(activity.getString(R.string.my_passport), activity.text(R.id.right_button_text))
        idleUntil { activity.findViewById<View>(R.id.menu_point).isEnabled }
        assertEquals("fcm-token-1", api.deviceTokenOf("member-token-1"))
        // The parameter may come back as a number such as 1.0 rather than "1", so it goes through
        // Double before comparing with 1.
        assertEquals(1, api.lastCall("common")!!.params["is_top"].toString().toDouble().toInt())
    }

    @Test
    fun bannerRedrawDueAfterLeavingTopIsDropped() {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idleUntil { CommonConst.bottomBanner != null }
        // Back on the top screen the shared list has changed, and the user leaves within the 500 ms.
        controller.pause().resume()
        // Shrinking the shared banner list makes the due redraw see different data from what was
        // drawn.
        CommonConst.bottomBanner = CommonConst.bottomBanner!!.take(1)
        controller.pause().stop().destroy()
        // The sleep runs past the 500 ms delay, and idling the main looper then runs any redraw
        // that is due against the destroyed activity; the test has no asserts and passes as long
        // as nothing throws.
        Thread.sleep(700)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun versionUpOffersUpdateOrForcesIt() {
        // A latest version above the app's own brings up the dialog with both update and cancel.
        api.latestVersion = "9.0.0"
        val activity = launch()
        idleUntil { latestMessage() != null }
        val optional = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.update), optional.getButton(Dialog.BUTTON_POSITIVE).text.toString())
        assertEquals(activity.getString(R.string.cancel), optional.getButton(Dialog.BUTTON_NEGATIVE).text.toString())
        optional.getButton(Dialog.BUTTON_NEGATIVE).performClick()

        // With the minimum also raised, the dialog after the reload must offer no way out but
        // update.
        api.minimumVersion = "9.0.0"
        activity.reload()
        // The identity check skips the optional dialog, which can still be the latest one until
        // the new one is shown.
        idleUntil { ShadowDialog.getLatestDialog() !== optional && latestMessage() != null }
        val forced = ShadowDialog.getLatestDialog() as AlertDialog
        assertNotNull(forced.getButton(Dialog.BUTTON_POSITIVE))
        assertFalse(forced.getButton(Dialog.BUTTON_NEGATIVE).isShown)
    }

    @Test
    fun maintenanceShowsServerMessage() {
        val activity = launch()
        idleUntil { CommonConst.commonData != null }
        api.maintenance = true
        activity.reload()
        // Confirming would end the process, as the app does on a device.
        idleUntil { latestMessage() == api.maintenanceMessage }
    }
}
