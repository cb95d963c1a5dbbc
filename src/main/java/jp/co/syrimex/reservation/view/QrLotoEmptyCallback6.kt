package jp.co.syrimex.reservation.view

/**
 * No-op passed to closeQrLoto, so closing triggers no follow-up action.
 */
internal val QrLotoEmptyCallback6: () -> Unit = {
}
