/*
 * Handles the end of a member-info fetch. It hides the loading indicator, then opens MainActivity
 * with is_member_page set to true if CommonConst.memberInfo is present; otherwise it shows the
 * failure message.
 */
package jp.co.syrimex.reservation.view

import android.content.Intent

import jp.co.syrimex.reservation.R
import jp.co.syrimex.reservation.api.MemberInfoResult
import jp.co.syrimex.reservation.common.CommonConst

internal class MyPageMemberInfoCallback(
    private val activity: BaseActivity
) : (MemberInfoResult?) -> Unit {
    override fun invoke(result: MemberInfoResult?) {
        activity.dismissLoading()
        // The result parameter is not read; only the shared memberInfo decides success.
        val memberInfo = CommonConst.memberInfo
        if (memberInfo != null) {
            val nextIntent = Intent(activity, MainActivity::class.java)
            nextIntent.putExtra("is_member_page", true)
            activity.startActivity(nextIntent)
        }
        else {
            activity.showMessage(activity.getString(R.string.get_failure))
        }
    }
}
