/*
 * Opens a full-screen camera scanner that decodes only QR codes. It takes a ticket number from the
 * query string of a scanned URL and passes it to MainActivity through the static pmsTicket field,
 * then closes. The scanner is resumed and paused along with the activity's lifecycle, and its
 * laser line is hidden through reflection on the scanner library.
 */
package jp.co.syrimex.reservation.view

import android.net.UrlQuerySanitizer
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.ViewfinderView
import jp.co.syrimex.reservation.R

class QrReadActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.AppStartTheme)
        setContentView(R.layout.activity_read_qr)

        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )

        // QRコードのみ読み取る
        val formats = listOf(BarcodeFormat.QR_CODE)
        val barcodeView = findViewById<DecoratedBarcodeView>(R.id.qr_view)
        barcodeView.barcodeView.decoderFactory = DefaultDecoderFactory(formats)
        // In continuous mode the callback is called for every decode; the callback finishes the
        // activity once it has stored a value.
        barcodeView.decodeContinuous(callback)

        findViewById<TextView>(R.id.close_button).setOnClickListener {
            finish()
        }

        // Runs after setContentView, so the viewfinder held by the scanner view already exists
        // when its alpha table is cleared.
        disableLaser(barcodeView)
    }

    /**
     * Sets the private SCANNER_ALPHA of ViewfinderView by reflection to all 0 alphas, so the
     * laser line is drawn invisible. A rename of that field in the library throws
     * NoSuchFieldException here.
     */
    private fun disableLaser(decoratedBarcodeView: DecoratedBarcodeView) {
        val scannerAlphaField =
            ViewfinderView::class.java.getDeclaredField("SCANNER_ALPHA")
        scannerAlphaField.isAccessible = true
        (scannerAlphaField[decoratedBarcodeView.viewFinder] as IntArray).fill(0)
    }

    override fun next() {}

    private val callback: BarcodeCallback = object : BarcodeCallback {
        override fun barcodeResult(result: BarcodeResult?) {
            // スキャンしたQRのurlのチケット番号を取得
            var urlTicket = result?.text
            // A result with no text returns without finishing, so scanning goes on.
            if (urlTicket == null) {
                return
            }
            val sanitizer = UrlQuerySanitizer()
            // No parameters are registered on the sanitizer, so without this flag getValue would
            // return null for every key.
            sanitizer.allowUnregisteredParamaters = true
            sanitizer.parseUrl(urlTicket)

            // For a URL ending in "?ticket_number=A123" this gives "A123"; when that key is
            // absent, "ticketno" is tried next.
            urlTicket = sanitizer.getValue("ticket_number")
            if (urlTicket == null) {
                urlTicket = sanitizer.getValue("ticketno")
            }

            // A missing or empty ticket number becomes the literal "error", so a non-null value is
            // always stored once any URL has been read.
            if (urlTicket == null || urlTicket.isEmpty()) {
                urlTicket = "error"
            }

            // The result goes back through this static field rather than through an activity
            // result.
            MainActivity.pmsTicket = urlTicket

            finish()
        }

        override fun possibleResultPoints(resultPoints: List<ResultPoint>?) {}
    }

    override fun onResume() {
        super.onResume()
        val barcodeView = findViewById<DecoratedBarcodeView>(R.id.qr_view)
        // Restarts the camera preview and decoding each time the activity comes back to the
        // foreground.
        barcodeView.resume()
    }

    override fun onPause() {
        super.onPause()
        val barcodeView = findViewById<DecoratedBarcodeView>(R.id.qr_view)
        // Stops the camera while the activity is not in the foreground.
        barcodeView.pause()
    }

    fun onBack(view: View) {
        finish()
    }
}
