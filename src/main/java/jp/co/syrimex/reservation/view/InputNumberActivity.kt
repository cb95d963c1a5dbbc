/*
 * Lets a member enter a number, prefilled from the launching Intent's ticket-number extra, and
 * submit it to receive points. Submitting first fetches member info. Only for a member with a
 * non-empty member id does it call GivePointModel.givePoint with the typed text. A success opens a
 * completion dialog that closes the screen, and a failure opens an error dialog that leaves it
 * open. Results from the callbacks are shown through mHandler.post, so while mHandler is null no
 * dialog or message appears.
 */
package jp.co.syrimex.reservation.view

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import jp.co.syrimex.reservation.R
import jp.co.syrimex.reservation.api.GivePointModel
import jp.co.syrimex.reservation.api.MemberInfoModel
import jp.co.syrimex.reservation.api.MemberInfoResult

class InputNumberActivity : BaseActivity() {
    companion object {
        /** チケット番号を受け渡す Intent のキー */
        val KEY_TICKETNO = "key_ticketno"
    }

    // ライフサイクル
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_input_number)

        // The watcher keeps the register button enabled only while the field has text, so clearing
        // "123" to "" disables it. It is added before the setText below, so a prefilled number
        // also enables the button.
        findViewById<EditText>(R.id.number)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    val button = findViewById<TextView>(R.id.regist_button)
                    val value = s?.toString()
                    button.isEnabled = !value.isNullOrEmpty()
                }
            })

        // An absent or empty extra leaves the field blank and the button in its layout state.
        intent.getStringExtra(KEY_TICKETNO).also {
            if (!it.isNullOrEmpty()) {
                // 受け取ったチケット番号を初期表示しておく
                findViewById<EditText>(R.id.number).setText(it)
            }
        }
    }

    /** 次へ ボタン */
    fun onRegist(view: View) {
        // キーボードを隠す
        hideKeyboard()

        // パラメータ
        val value = findViewById<EditText>(R.id.number).text.toString()
        // ■ メンバー情報取得
        val member = MemberInfoModel.instance
        // Failure handling runs inside mHandler.post. Both the null-result and error branches show
        // a message whose dismissal finishes the activity.
        member.getMemberInfo(this) { result: MemberInfoResult? ->
            mHandler?.post {
                if (result == null) {
                    // 取得失敗
                    showMessage(getString(R.string.get_failure)) { finish() }
                    return@post
                } else if (!result.errors.isNullOrEmpty()) {
                    // エラー
                    showMessage(result.errors) { finish() }
                    return@post
                }

                // data is asserted non-null once errors are null or empty. If ssm_member_id is
                // empty, neither branch below runs and nothing is shown.
                var isMember = result.data!!.member_info.ssm_member_id.isNotEmpty()
                if (isMember) {
                    // An entry that equals "error" exactly shows the failure message and skips the
                    // API call.
                    if (value == "error") {
                        showMessage(getString(R.string.get_failure))
                    } else {
                        // API実行
                        showLoading()
                        val model = GivePointModel.instance
                        // dismissLoading runs first for every outcome, so the spinner closes
                        // before any dialog opens.
                        model.givePoint(this, value) { modelResult ->
                            dismissLoading()

                            // 引数 nullチェック
                            if (modelResult == null || modelResult.result != 0) {
                                // 付与失敗
                                val title = modelResult?.errors?.firstOrNull()?.errorMessage
                                val link = modelResult?.errors?.firstOrNull()?.errorLink
                                // Only the first error's message and link are used, and a null or
                                // blank message falls back to get_failure. For example, a first
                                // error with errorMessage "" shows get_failure together with that
                                // error's link.
                                showErrorMessage(
                                    if (title.isNullOrBlank()) {
                                        getString(R.string.get_failure)
                                    } else {
                                        title
                                    }, link
                                )
                            } else {
                                showComplete()
                            }
                        }
                    }
                }
            }
        }
    }

    /** Show Complete */
    fun showComplete() {
        // All three buttons dismiss the dialog and finish the activity, and setCancelable(false)
        // leaves no other way to close it.
        mHandler?.post {
            val builder = AlertDialog.Builder(this, R.style.CustomMiddleDialog)
            val alertView: View = layoutInflater.inflate(R.layout.view_scan_complete, null)
            builder.setView(alertView)
            builder.setCancelable(false)

            val alertDialog = builder.create()
            alertView.findViewById<TextView>(R.id.voucher).setOnClickListener {
                alertDialog.dismiss()
                finish()
            }
            alertView.findViewById<ImageView>(R.id.close_btn_01).setOnClickListener {
                alertDialog.dismiss()
                finish()
            }
            alertView.findViewById<ImageView>(R.id.close_btn_02).setOnClickListener {
                alertDialog.dismiss()
                finish()
            }
            alertDialog.show()
        }
    }

    /** Show Error Message */
    override fun showErrorMessage(message: String, link: String?) {
        mHandler?.post {
            val builder = AlertDialog.Builder(this, R.style.CustomMiddleDialog)
            val alertView: View = layoutInflater.inflate(R.layout.view_error_message, null)
            builder.setView(alertView)
            builder.setCancelable(false)

            val alertDialog = builder.create()
            alertView.findViewById<TextView>(R.id.error_message).also {
                // The regex matches a literal backslash followed by n, so server text written as
                // A\nB with those two characters is shown on two lines.
                it.text = message.replace("\\\\n".toRegex(), "\n")
            }
            // The contact button is hidden for a null or empty link. Otherwise tapping it calls
            // showWebView with the link while the dialog stays open.
            if (link.isNullOrEmpty()) {
                alertView.findViewById<TextView>(R.id.contact_us).visibility = View.GONE
            } else {
                alertView.findViewById<TextView>(R.id.contact_us).visibility = View.VISIBLE
                alertView.findViewById<TextView>(R.id.contact_us).setOnClickListener {
                    showWebView(link)
                }
            }
            // Unlike showComplete, closing here only dismisses the dialog and keeps the activity
            // open for another attempt.
            alertView.findViewById<ImageView>(R.id.close_btn_01).setOnClickListener {
                alertDialog.dismiss()
            }
            alertView.findViewById<ImageView>(R.id.close_btn_02).setOnClickListener {
                alertDialog.dismiss()
            }
            alertDialog.show()
        }
    }

    /** 前に戻る ボタン */
    fun onBack(view: View) {
        finish()
    }

    /** 次の画面へ */
    override fun next() {
    }
}
