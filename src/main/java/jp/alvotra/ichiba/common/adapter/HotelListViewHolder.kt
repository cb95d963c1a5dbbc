/*
 * Holds the six views of one hotel row so the adapter can rebind a recycled row without looking
 * them up again.
 */
package jp.alvotra.ichiba.common.adapter

import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

data class HotelListViewHolder(
    val imageView: ImageView,
    val nameView: TextView,
    val addressView: TextView,
    val selectButton: ImageView,
    val infoButton: ImageView,
    val webView: WebView
)
