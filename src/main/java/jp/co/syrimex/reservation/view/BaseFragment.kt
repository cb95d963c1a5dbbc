/*
 * Base class for fragments that show a strip of bottom banner images and that hand keyboard, badge
 * and web-view work to the host BaseActivity. When the view is created, a task posted to the
 * banner area builds the strip from the shared CommonConst.bottomBanner list and keeps a copy of
 * what it drew. On later resumes, once that first build has run, a timer waits 500 ms and compares
 * the copy with the current shared list. If they differ, the strip is rebuilt on the main thread.
 */
package jp.co.syrimex.reservation.view

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Space
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import java.util.Timer
import java.util.TimerTask
import jp.co.syrimex.reservation.R
import jp.co.syrimex.reservation.api.BannerInfo
import jp.co.syrimex.reservation.common.CommonConst

abstract class BaseFragment : Fragment() {

    /**
     * Looked up by id in onViewCreated and left null when the layout has no such view; banners are
     * built only when both views exist.
     */
    var mBottomBannerArea: LinearLayout? = null
    var mBottomBannerParentArea: RelativeLayout? = null

    /**
     * Copy of the list last drawn; checkBannerInfoList compares it with CommonConst.bottomBanner
     * to decide whether onResume rebuilds.
     */
    var mBottomBannerInfoList: List<BannerInfo>? = null

    /**
     * Set only at the end of the posted block in onViewCreated, whether banners were shown or
     * hidden. Until then onResume does no refresh.
     */
    var isInitBottomBanner: Boolean = false

    var baseActivity: BaseActivity? = null
    var mainActivity: MainActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The as? casts leave a field null when the host is not that type, and the calls that go
        // through baseActivity then do nothing.
        baseActivity = activity as? BaseActivity
        mainActivity = activity as? MainActivity
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mBottomBannerArea = view.findViewById(R.id.bottomBannerArea)
        mBottomBannerParentArea = view.findViewById(R.id.bottomBannerParentArea)

        if (mBottomBannerArea != null) {

            // Posted so it runs after the pending layout pass, because setBanner sizes images from
            // the parent's measured height.
            mBottomBannerArea?.post {
                val bannerList = CommonConst.bottomBanner ?: ArrayList()

                if (CommonConst.isBottomBanner && mBottomBannerParentArea != null && mBottomBannerArea != null && !bannerList.isEmpty()) {

                    mBottomBannerArea?.visibility = View.VISIBLE

                    setBanner(
                        bannerInfoList = bannerList,
                        bannerArea = mBottomBannerArea!!,
                        bannerParentArea = mBottomBannerParentArea!!
                    )

                    // A new ArrayList is the snapshot, so a list later put into
                    // CommonConst.bottomBanner is compared with what was actually drawn.
                    mBottomBannerInfoList = ArrayList(bannerList)

                } else {
                    mBottomBannerArea?.visibility = View.GONE
                }

                isInitBottomBanner = true
            }

        }

    }

    override fun onResume() {
        super.onResume()

        // Skipped when the first posted build has not finished yet, for example when the layout
        // has no bottomBannerArea.
        if (isInitBottomBanner) {

            // Runs 500 ms after resume on a timer thread. Only the comparison happens there; view
            // changes are posted to the main thread. The timer ends with its one task, so its
            // thread does not stay behind.
            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    timer.cancel()

                    val bannerList = CommonConst.bottomBanner ?: ArrayList()
                    // Example: drawn [A, B] and current [A, B] with the same urls gives true, so
                    // nothing happens. Current [A] gives a size mismatch, false, and a rebuild.
                    if (!checkBannerInfoList(mBottomBannerInfoList, bannerList)) {

                        val handler = Handler(Looper.getMainLooper())
                        handler.post {
                            // 画面を離れた後（フラグメントが外れた後）は描画しない
                            if (context == null) return@post
                            if (CommonConst.isBottomBanner && mBottomBannerParentArea != null && mBottomBannerArea != null && !bannerList.isEmpty()) {
                                mBottomBannerArea?.visibility = View.VISIBLE

                                setBanner(
                                    bannerInfoList = bannerList,
                                    bannerArea = mBottomBannerArea!!,
                                    bannerParentArea = mBottomBannerParentArea!!
                                )

                                mBottomBannerInfoList = ArrayList(bannerList)

                            } else {
                                mBottomBannerArea?.visibility = View.GONE
                            }
                        }

                    }
                }
            }, 500)

        }
    }

    abstract fun setup()

    fun setBadge(badgeWebView: WebView?) {
        baseActivity?.setBadge(badgeWebView)
    }

    private fun setBanner(bannerInfoList: List<BannerInfo>, bannerArea: LinearLayout, bannerParentArea: RelativeLayout) {

        // Removes every child from any earlier build, so a rebuild does not add a second copy of
        // the images and spacers.
        val removeCnt = bannerArea.childCount
        bannerArea.removeViews(0, removeCnt)

        // Read at call time, so this is 0 if the parent has not been laid out.
        val bannerHeight = bannerParentArea.height
        val bannerWidth = bannerParentArea.height

        for (bannerInfo in bannerInfoList) {

            // Entries with a null or empty image_url are skipped completely and add no spacers.
            if (!bannerInfo.image_url.isNullOrEmpty()) {
                val imageView = ImageView(requireContext())

                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    Glide.with(this)
                        .load(bannerInfo.image_url)
                        .override(bannerHeight, bannerWidth)
                        .fitCenter()
                        .into(imageView)
                }

                // disp_type 1 opens the link in the in-app web view, anything else in an external browser
                if (bannerInfo.disp_type == null || bannerInfo.disp_type != 1) {
                    imageView.setOnClickListener {
                        if (bannerInfo.link_url != null) {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(bannerInfo.link_url)))
                        }
                    }
                } else {
                    imageView.setOnClickListener {
                        if (bannerInfo.link_url != null) {
                            baseActivity?.showWebView(url = bannerInfo.link_url!!)
                        }
                    }
                }

                // Each image sits between two spacers 8 dp wide. Without a BaseActivity the
                // spacers are 0 px wide.
                bannerArea.addView(Space(requireContext()), LinearLayout.LayoutParams(baseActivity?.convertDp2Px(8) ?: 0, bannerWidth))
                bannerArea.addView(imageView)
                bannerArea.addView(Space(requireContext()), LinearLayout.LayoutParams(baseActivity?.convertDp2Px(8) ?: 0, bannerWidth))

            }
        }

        bannerParentArea.invalidate()
    }

    /**
     * Returns true when both lists are null, or when they have the same size and equal link_url
     * and image_url at every index. Order counts, and disp_type and other fields are ignored.
     */
    private fun checkBannerInfoList(beforeList: List<BannerInfo>?, afterList: List<BannerInfo>?): Boolean {
        if (beforeList == null && afterList == null) {
            return true
        }

        if (beforeList == null || afterList == null) {
            return false
        }

        if (beforeList.size != afterList.size) {
            return false
        }

        for (i in 0 until beforeList.size) {
            if (beforeList[i].link_url != afterList[i].link_url ||
                beforeList[i].image_url != afterList[i].image_url) {
                return false
            }
        }

        return true
    }

    fun hideKeyboard() {
        baseActivity?.hideKeyboard()
    }

    open fun back() {
        // When the back stack has entries, this fragment is removed and the top entry is popped.
        // Otherwise the activity finishes. A null activity does nothing.
        if (activity?.supportFragmentManager != null && activity?.supportFragmentManager?.backStackEntryCount!! > 0) {
            activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commit()
            activity?.supportFragmentManager?.popBackStack()
        } else {
            activity?.finish()
        }
    }

}
