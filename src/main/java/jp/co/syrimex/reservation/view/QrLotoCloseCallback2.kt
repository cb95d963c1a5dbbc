package jp.co.syrimex.reservation.view

class QrLotoCloseCallback2(private val activity: BaseActivity) : () -> Unit {

    override fun invoke() {
        // Passes the no-op, so nothing further runs after the QR loto closes.
        activity.closeQrLoto(QrLotoEmptyCallback2)
    }

}
