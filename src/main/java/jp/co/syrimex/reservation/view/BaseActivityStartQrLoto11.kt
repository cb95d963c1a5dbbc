package jp.co.syrimex.reservation.view

internal class BaseActivityStartQrLoto11(
    private val activity: BaseActivity
) : () -> Unit {
    /**
     * Closes the QR lottery with a follow-up callback that does nothing.
     */
    override fun invoke() {
        activity.closeQrLoto(BaseActivityStartQrLoto111)
    }
}
