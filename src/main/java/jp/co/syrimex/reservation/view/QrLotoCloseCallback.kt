/*
 * A callable that closes the activity's QR loto and asks for no follow-up action.
 */
package jp.co.syrimex.reservation.view

class QrLotoCloseCallback(private val activity: BaseActivity) : () -> Unit {

    override fun invoke() {
        activity.closeQrLoto(QrLotoEmptyCallback)
    }

}
