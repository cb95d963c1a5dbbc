package jp.co.syrimex.reservation.view

/**
 * No-op passed to closeQrLoto, so closing triggers no follow-up action.
 * It serves as the follow-up callback when nothing should happen after closing.
 */
internal val QrLotoEmptyCallback: () -> Unit = {
}
