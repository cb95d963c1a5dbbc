/*
 * Shows a number-entry screen for registering a ticket. The view is inflated once, optionally
 * prefilled with the constructor's ticket number, and the register button is enabled only while
 * the field holds text. Pressing the button hides the keyboard and fetches member info, then
 * handles the result on the main thread. If the member has an ID, it shows loading and sends the
 * entered code to the point-granting model. A zero result leads to the completion dialog and back
 * navigation; any other outcome shows an error message, falling back to a default string.
 */
package jp.co.syrimex.reservation.view

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import jp.co.syrimex.reservation.R
import jp.co.syrimex.reservation.api.GivePointModel
import jp.co.syrimex.reservation.api.MemberInfoModel

class InputNumberFragment(val ticketNo: String? = null) : BaseFragment() {
    /**
     * Holds the inflated view that the listeners and registTicket read later; it is null until
     * onCreateView runs.
     */
    var mView : View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(R.layout.view_input_number, container, false)
        setup()

        // 初期値の設定
        ticketNo?.let {
            // An empty ticket number leaves the field blank and the button in its layout's default
            // state.
            if (it.isNotEmpty()) {
                mView?.findViewById<EditText>(R.id.number)?.setText(it)
                // 初期値がある場合ボタン解放
                mView?.findViewById<TextView>(R.id.regist_button)?.isEnabled = true
            }
        }
        // リスナーの追加
        mView?.findViewById<EditText>(R.id.number)?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // The watcher is attached after the prefill, so the setText above does not fire it;
            // clearing the field disables the button again.
            override fun afterTextChanged(s: Editable?) {
                // 入力チェック
                val number = s?.toString()
                // 登録ボタンのセット
                mView?.findViewById<TextView>(R.id.regist_button)?.isEnabled = (number != null && number.isNotEmpty())
            }
        })
        // ボタンの取得
        mView?.findViewById<TextView>(R.id.regist_button)?.setOnClickListener {
            registTicket()
        }

        return mView
    }
    override fun onResume() {
        super.onResume()
        // Calling setup here as well as in onCreateView reapplies the toolbar and background state
        // when the screen is shown again.
        setup()
    }

    // 初期設定
    override fun setup() {
        mainActivity?.setCommonToolbar()
        mainActivity?.setStartBackground(false)
        mainActivity?.setMenuLine(true)
    }

    // チケット登録
    private fun registTicket() {
        // キーボードを隠す
        hideKeyboard()
        // 登録処理
        val inputCode = mView?.findViewById<EditText>(R.id.number)?.text?.toString() ?: ""

        // 入力がない場合
        if (baseActivity == null || inputCode.isEmpty()) {
            // When baseActivity is null, this call does nothing and the method just returns.
            baseActivity?.showMessage(getString(R.string.get_failure)) {}
            return
        }
        // The result is handled through a main-looper Handler, so the dialogs below run on the UI
        // thread.
        MemberInfoModel.instance.getMemberInfo(baseActivity!!) { result ->
            Handler(Looper.getMainLooper()).post {
                // 会員情報取得に失敗した場合
                if (result == null) {
                    baseActivity?.showMessage(getString(R.string.get_failure)) {
                        this.back()
                    }
                    return@post
                }
                // エラーメッセージの設定
                if (result.errors != null && result.errors.isNotEmpty()) {
                    baseActivity?.showMessage(result.errors) {
                        this.back()
                    }
                    return@post
                }
                // 会員IDがある場合
                if (result.data!!.member_info.ssm_member_id.isNotEmpty()) {
                    // 失敗ケース
                    if (inputCode == "error") {
                        // The literal input "error" is rejected here without sending a request.
                        baseActivity?.showMessage(getString(R.string.get_failure))
                        return@post
                    }
                    // ローディングの表示
                    baseActivity?.showLoading()

                    // ポイント付与を行う
                    GivePointModel.instance.givePoint(baseActivity!!, inputCode) { result ->
                        // ローディングの非表示
                        baseActivity?.dismissLoading()

                        // 結果が０の場合
                        if (result != null && result.result == 0) {
                            back(true)
                            return@givePoint
                        }
                        var errorMessage : String? = null
                        var errorLink : String? = null
                        // Only the first error's message and link are used; a null result skips
                        // this block and shows the default message with a null link.
                        if (result?.errors != null && result.errors.isNotEmpty()) {
                            errorMessage = result.errors[0].errorMessage
                            errorLink = result.errors[0].errorLink
                        }
                        // デフォルトのエラーメッセージ設定
                        if (errorMessage.isNullOrBlank()) {
                            errorMessage = getString(R.string.get_failure)
                        }
                        baseActivity?.showErrorMessage(errorMessage, errorLink)
                    }
                }
            }
        }
    }

    /**
     * back(true) shows the completion dialog first and navigates back from its callback, while
     * false navigates back immediately.
     */
    fun back(isComplete: Boolean = false) {
        if (isComplete) {
            baseActivity?.showComplete {
                super.back()
            }
            return
        }

        super.back()
    }
}
