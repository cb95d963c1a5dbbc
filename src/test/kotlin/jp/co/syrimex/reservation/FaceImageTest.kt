/*
 * Robolectric tests of the face image flow driven from the reservation WebView. JS alerts carrying
 * bracketed commands make the page open the face picker, register a face with a booking, show a
 * stored face or delete one. Each test checks the cloud calls in order, the face file in filesDir,
 * the scripts evaluated back into the page, and the dialogs shown. Every test starts its own face
 * cloud and clears the SDK manager and LocalBroadcastManager statics first. Photos are real JPEG
 * files, and the decoded size of each is supplied through Robolectric's width and height hints.
 */
package jp.co.syrimex.reservation

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import com.drametia.cyphysdk.FacePickerActivity
import com.drametia.cyphysdk.PhotoManager
import cyphy.CyphyCloudStub
import java.awt.image.BufferedImage
import java.io.File
import java.util.Base64
import javax.imageio.ImageIO
import jp.co.syrimex.reservation.view.BaseActivity
import jp.co.syrimex.reservation.view.WebViewActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import com.drametia.cyphysdk.R as SdkR

/**
 * The Config installs ScriptLog for every WebView in these tests, so scripts() can read each
 * page's whole script history.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FaceImageTest.ScriptLog::class])
class FaceImageTest : AppTest() {

    /** The WebView shadow, keeping every script the app evaluates (not only the last). */
    @Implements(WebView::class)
    class ScriptLog : ShadowWebView() {
        /**
         * The list only grows for the life of the WebView, so the checks use any, last or
         * lastOrNull, never equality on the whole list.
         */
        val scripts = mutableListOf<String>()

        @Implementation
        public override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
            scripts += script.orEmpty()
            super.evaluateJavascript(script, callback)
        }
    }

    /**
     * The same URL serves as the activity's "url" extra, as the origin of simulated alerts and as
     * the page passed to onPageFinished.
     */
    private val pageUrl = "https://advance.reservation.example/inn/s_sp/rsv/cust_regist.aspx"
    private lateinit var cloud: CyphyCloudStub
    /**
     * The tests write this file to stand for a face the SDK has stored and read it to check what
     * was saved; a missing file means no face is stored.
     */
    private val faceFile get() = File(app.filesDir, "cyphy-gate.json")

    @Before
    fun startCloud() {
        cloud = CyphyCloudStub()
        // cloud.start() returns the address that goes into the cyphy.host property; stopCloud
        // clears the property again.
        System.setProperty("cyphy.host", cloud.start())
        // The SDK's manager and LocalBroadcastManager are process singletons: a new test is a new process.
        BaseActivity::class.java.getDeclaredField("cyphyAccessManager").apply { isAccessible = true }.set(null, null)
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        // Only the camera is granted; below Android 10 PermissionManager would also require the
        // storage permissions.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    @After
    fun stopCloud() {
        cloud.shutdown()
        System.clearProperty("cyphy.host")
    }

    /**
     * setup() runs the activity through create, start and resume with the page URL as its extra.
     */
    private fun openPage(): WebViewActivity = Robolectric.buildActivity(
        WebViewActivity::class.java, Intent(app, WebViewActivity::class.java).putExtra("url", pageUrl)
    ).setup().get()

    private fun WebViewActivity.web() = findViewById<WebView>(R.id.webview)
    private fun WebViewActivity.scripts() = Shadow.extract<ScriptLog>(web()).scripts
    /**
     * Calls the chrome client's onJsAlert directly, as the page's alert() would. The JsResult
     * receiver ignores how the alert is answered.
     */
    private fun WebViewActivity.alert(message: String) =
        web().webChromeClient!!.onJsAlert(web(), pageUrl, message, JsResult(JsResult.ResultReceiver { }))

    /**
     * Returns null when no dialog exists or the latest one is closed. CyphyDialogView builds an
     * AlertDialog, so its text sits at android.R.id.message.
     */
    private fun dialogMessage(): String? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        ?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /**
     * Prefix of the script that puts a JPEG data URL into #imgFace; checks use startsWith because
     * the base64 data follows it.
     */
    private val imageInPage = "jQuery('#imgFace').attr('src', 'data:image/jpeg;base64,"

    /**
     * A photo as a camera or gallery app stores it. Robolectric's MediaStore.getBitmap decodes no
     * file: it makes a blank bitmap of the size hinted for the Uri, as the platform would read it.
     */
    private fun photo(width: Int, height: Int): Uri {
        // The name carries the size, so the same size always writes the same file, which is then
        // overwritten.
        val file = File(app.cacheDir, "photo-${width}x$height.jpg")
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file)
        // The hint makes MediaStore.getBitmap return a bitmap of this size for the Uri. encoded()
        // and the SDK therefore both see the same dimensions.
        return Uri.fromFile(file).also { ShadowBitmapFactory.provideWidthAndHeightHints(it, width, height) }
    }

    /** The face file as the SDK writes it after registering (cyphyId from the cloud). */
    private fun storeFace(cyphyId: String, image: String) =
        faceFile.writeText(JSONObject().put("cyphyId", cyphyId).put("image", image).toString())

    /** The photo as the SDK sends and stores it (JPEG, base64). */
    private fun encoded(photo: Uri) = PhotoManager.getEncodedString(MediaStore.Images.Media.getBitmap(app.contentResolver, photo))

    /**
     * Takes the intent the page started, checks that it targets FacePickerActivity, and builds the
     * picker from that same intent, so its extras arrive as the page set them.
     */
    private fun openPicker(page: Activity): FacePickerActivity {
        val intent = shadowOf(page).nextStartedActivity
        assertEquals(FacePickerActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(FacePickerActivity::class.java, intent).setup().get()
    }

    /**
     * Runs the main looper until the button is enabled and only then clicks. The wait fails with
     * "timed out" after idleUntil's default 20000 ms.
     */
    private fun FacePickerActivity.tap(id: Int) {
        val button = findViewById<View>(id)
        idleUntil { button.isEnabled }
        button.performClick()
    }

    /** Gallery button, then the gallery's answer: the picked photo's Uri. */
    private fun FacePickerActivity.pick(photo: Uri) {
        tap(SdkR.id.btn_gallery)
        val request = shadowOf(this).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, request.intent.action)
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(photo))
    }

    @Test
    fun pickedPhotoIsCheckedSavedAndShownInPage_cancelSavesNothing_sameCheckShowsIt() {
        val page = openPage()
        page.alert("[FaceImage_Camera]faceKeyButton")
        val cancelled = openPicker(page)
        cancelled.tap(SdkR.id.btn_cancel)
        idleUntil { cancelled.isFinishing }
        assertFalse(faceFile.exists())
        assertTrue(cloud.calls().isEmpty())
        assertTrue(page.scripts().none { it.startsWith(imageInPage) })

        page.alert("[FaceImage_Camera]faceKeyButton")
        val picker = openPicker(page)
        picker.pick(photo(640, 480))
        picker.tap(SdkR.id.btn_ok)
        idleUntil { picker.isFinishing }
        // A successful check makes exactly these three calls, in this order.
        assertEquals(listOf("getToken", "detectFace", "recogFace"), cloud.calls())

        val saved = JSONObject(faceFile.readText())
        assertEquals("", saved.getString("cyphyId"))
        // A 640x480 photo fitted with CENTER shows whole in the view, so the crop is the full
        // image. Its longest side, 640, is at most MAX_SIDE 1024, so it is stored unscaled and
        // decodes 640 wide.
        assertEquals(640, ImageIO.read(Base64.getDecoder().decode(saved.getString("image")).inputStream()).width)
        idleUntil { page.scripts().any { it.startsWith(imageInPage) } }

        // A reservation row asks for the stored face, then for the state of the update buttons.
        page.alert("[FaceImage_RsvSameCheck]1,guest_2_faceKey")
        // The row field guest_2_faceKey leads to the element #guest_2_imgFace: the same prefix
        // with imgFace in place of faceKey.
        idleUntil { page.scripts().any { it.startsWith("jQuery('#guest_2_imgFace').attr('src', 'data:image/jpeg;base64,") } }
        page.alert("[FaceImage_NotRsvSameCheck]1")
        // Showing the update-key element must be the last script the page receives after this
        // alert.
        idleUntil { page.scripts().last() == "jQuery('#HDisableedFaceKey').css('display', '');" }
    }

    @Test
    fun photoRefused_faceTooNarrow_faceRegisteredElsewhere() {
        val page = openPage()
        page.alert("[FaceImage_Camera]faceKeyButton")
        val picker = openPicker(page)

        picker.pick(photo(300, 400))
        picker.tap(SdkR.id.btn_ok)
        // The 300x400 photo stops after detectFace with the message that the face area is too
        // small.
        idleUntil { dialogMessage() == "顔のエリアが狭いです。拡大するか別の写真を選択してください。" }

        // The same photo, registered from another device, is refused here.
        val wide = photo(640, 480)
        // The cloud now knows this exact encoding under another person, so recogFace matches the
        // photo and the picker refuses it as registered from another device.
        cloud.addPerson("他端末", encoded(wide))
        picker.pick(wide)
        picker.tap(SdkR.id.btn_ok)
        idleUntil { dialogMessage() == "この顔写真は、別の端末から登録されています。" }
        // Both attempts share one getToken; the first stops after detectFace and only the second
        // reaches recogFace.
        assertEquals(listOf("getToken", "detectFace", "detectFace", "recogFace"), cloud.calls())
        assertFalse(picker.isFinishing)
        assertFalse(faceFile.exists())
    }

    @Test
    fun confirmAgainAfterTokenError_checksTheZoomedPhotoAndSavesIt() {
        val page = openPage()
        page.alert("[FaceImage_Camera]faceKeyButton")
        val picker = openPicker(page)
        picker.pick(photo(1600, 1200))
        // The user zooms in twice on the middle of the photo (the touch handler sets the view's matrix).
        val view = picker.findViewById<ImageView>(SdkR.id.photo)
        idleUntil { (view.drawable as? BitmapDrawable)?.bitmap?.width == 1600 }
        // The test sets the matrix directly instead of sending touches, scaling 2x around the
        // view's centre as a pinch there would.
        view.imageMatrix = Matrix(view.imageMatrix).apply { postScale(2f, 2f, view.width / 2f, view.height / 2f) }

        cloud.failOnce("getToken")
        picker.tap(SdkR.id.btn_ok)
        idleUntil { dialogMessage() == "申し訳ございません。サーバーエラーです。" }
        picker.tap(SdkR.id.btn_ok)
        idleUntil { picker.isFinishing }
        // The failed getToken call shows the server error and ends the attempt, and the second OK
        // starts again with a new getToken.
        assertEquals(listOf("getToken", "getToken", "detectFace", "recogFace"), cloud.calls())
        // With the fitted image filling the view's width, a 2x zoom leaves half of it visible, 800
        // of 1600 pixels. 800 is at most MAX_SIDE 1024, so the crop is not scaled down and is
        // stored 800 wide.
        assertEquals(800, ImageIO.read(Base64.getDecoder().decode(JSONObject(faceFile.readText()).getString("image")).inputStream()).width)
    }

    @Test
    fun registrationAddsPersonWithBooking_thenUpdatesIt_orFailsWithoutFace() {
        val page = openPage()
        page.alert("[FaceImage_Reg]ヤマダタロウ,R0001,101,0311112222,09011112222")
        idleUntil { dialogMessage() == page.getString(R.string.get_failure) }
        // button1 is the positive button; clicking it dismisses the dialog, so the next
        // dialogMessage check sees only a new dialog.
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick()
        assertTrue(cloud.calls().isEmpty())

        val face = encoded(photo(640, 480))
        storeFace("", face)
        // Calling onPageFinished again makes the page read the stored face, which the next wait
        // confirms by its image script.
        page.web().webViewClient.onPageFinished(page.web(), pageUrl)
        idleUntil { page.scripts().any { it.startsWith(imageInPage) } }
        page.alert("[FaceImage_Reg]ヤマダタロウ,R0001,101,0311112222,09011112222")
        // takeLast skips the earlier calls, so the wait only needs the registration's own calls to
        // be the most recent ones.
        idleUntil { cloud.calls().takeLast(3) == listOf("getCustom", "recogFace", "addPerson") }
        val id = cloud.personIds().single()
        // runCatching covers a file read while it is missing or only partly written; the wait ends
        // once the stored id is the new person's.
        idleUntil { runCatching { JSONObject(faceFile.readText()).getString("cyphyId") }.getOrNull() == id }
        assertEquals("ヤマダタロウ", cloud.nameOf(id))
        // The custom data is base64 of JSON; the MIME decoder also accepts line breaks. Each
        // booking holds the four alert fields after the name, in order.
        fun bookings() = JSONObject(String(Base64.getMimeDecoder().decode(cloud.customOf(id)))).getJSONArray("bookings").toString()
        assertEquals("""[["R0001","101","0311112222","09011112222"]]""", bookings())
        // A registration also records the booked name in the booking_name_list preference.
        idleUntil { PreferenceManager.getDefaultSharedPreferences(app).getStringSet("booking_name_list", null) == setOf("ヤマダタロウ") }

        page.alert("[FaceImage_Reg]ヤマダタロウ,R0002,102,0322223333,09011112222")
        idleUntil { cloud.calls().takeLast(3) == listOf("getCustom", "recogFace", "updatePerson") }
        // The same name and face update the existing person and add no second one.
        assertEquals(listOf(id), cloud.personIds())
        assertEquals("""[["R0001","101","0311112222","09011112222"],["R0002","102","0322223333","09011112222"]]""", bookings())

        // The custom data fails to load: the registration fails and keeps the bookings; the next one goes through.
        cloud.failOnce("getCustom")
        page.alert("[FaceImage_Reg]ヤマダタロウ,R0003,103,0333334444,09011112222")
        idleUntil { dialogMessage() == page.getString(R.string.get_failure) }
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick()
        page.alert("[FaceImage_Reg]ヤマダタロウ,R0003,103,0333334444,09011112222")
        // The failed getCustom is followed by a fresh attempt. The bookings show R0003 once, so
        // the failed attempt stored nothing.
        idleUntil { cloud.calls().takeLast(4) == listOf("getCustom", "getCustom", "recogFace", "updatePerson") }
        assertEquals("""[["R0001","101","0311112222","09011112222"],["R0002","102","0322223333","09011112222"],["R0003","103","0333334444","09011112222"]]""", bookings())
    }

    @Test
    fun registrationOfFaceTheCloudRecognises_updatesThatPerson() {
        val face = encoded(photo(640, 480))
        val id = cloud.addPerson("ヤマダタロウ", face)
        storeFace("", face)
        val page = openPage()
        page.web().webViewClient.onPageFinished(page.web(), pageUrl)
        idleUntil { page.scripts().any { it.startsWith(imageInPage) } }
        page.alert("[FaceImage_Reg]ヤマダタロウ,R0001,101,0311112222,09011112222")
        idleUntil { cloud.calls().size == 4 }
        // Exactly these four calls: no addPerson follows a successful recogFace.
        assertEquals(listOf("getToken", "getCustom", "recogFace", "updatePerson"), cloud.calls())
        assertEquals(listOf(id), cloud.personIds())
        idleUntil { runCatching { JSONObject(faceFile.readText()).getString("cyphyId") }.getOrNull() == id }
    }

    @Test
    fun deletionRemovesPersonFileAndBookingNames_orShowsFailure() {
        val face = encoded(photo(640, 480))
        storeFace(cloud.addPerson("ヤマダタロウ", face), face)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putStringSet("booking_name_list", setOf("ヤマダタロウ")).commit()
        val page = openPage()
        page.alert("[FaceImage_Del]faceKeyButton")
        // Clearing #hidImgFace is the last script of a successful delete, and the wait also needs
        // the file to be gone.
        idleUntil { !faceFile.exists() && page.scripts().lastOrNull() == "jQuery('#hidImgFace').val('');" }
        assertTrue(cloud.personIds().isEmpty())
        assertEquals(listOf("getToken", "deletePerson"), cloud.calls())
        assertTrue("jQuery('.spanNoFaceKey').css('display', '');" in page.scripts())
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getStringSet("booking_name_list", null))

        // A face whose person is already gone from the cloud: the delete fails and the file stays.
        storeFace("cyphy-0099", face)
        page.alert("[FaceImage_Del]faceKeyButton")
        idleUntil { dialogMessage() == page.getString(R.string.delete_failure) }
        assertTrue(faceFile.exists())
    }
}
