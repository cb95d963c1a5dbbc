/*
 * OK-button handler for a message dialog. It dismisses the dialog, clears the activity's mDialog
 * reference, then resumes the suspended caller with true.
 */
package jp.co.syrimex.reservation.view

import android.content.DialogInterface

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class ShowMessageOkListener(
    private val activity: BaseActivity,
    private val continuation: Continuation<Boolean>
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
        activity.mDialog = null
        // A Continuation can be resumed only once, so a second click would throw.
        continuation.resume(true)
    }
}
