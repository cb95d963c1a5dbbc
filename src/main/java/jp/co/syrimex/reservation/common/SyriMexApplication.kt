/*
 * Keeps the BaseActivity last passed to setBaseActivity in a companion field that anyone can read
 * but only that method sets; it is null before the first call.
 */
package jp.co.syrimex.reservation.common

import android.app.Application
import jp.co.syrimex.reservation.view.BaseActivity

/**
 * アプリケーション。API クライアントが使う表示中の BaseActivity を保持する
 */
class SyriMexApplication : Application() {
    companion object {
        var baseActivity: BaseActivity? = null
            private set

        fun setBaseActivity(activity: BaseActivity) {
            baseActivity = activity
        }
    }
}
