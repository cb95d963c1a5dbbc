package jp.co.syrimex.reservation.view

internal object BaseActivityStartQrLoto111 : () -> Unit {
    /**
     * Does nothing. It serves as the follow-up callback when nothing should happen after closing.
     */
    override fun invoke() {}
}
