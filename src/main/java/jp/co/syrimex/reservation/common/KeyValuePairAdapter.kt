/*
 * Spinner adapter over Pair(value, label) items that shows the label both in the closed spinner
 * and in its drop-down; callers read the value through getItem.
 */
package jp.co.syrimex.reservation.common

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/**
 * Pair(値, 表示名) のスピナー用アダプター。表示名を表示する
 */
class KeyValuePairAdapter(
    context: Context,
    list: List<Pair<String, String>>,
    layoutId: Int = android.R.layout.simple_spinner_item
) : ArrayAdapter<Pair<String, String>>(context, layoutId, list) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return setLabel(super.getView(position, convertView, parent), position)
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return setLabel(super.getDropDownView(position, convertView, parent), position)
    }

    /**
     * The super views would show Pair.toString. The cast needs the layout's root to be a TextView,
     * as in the default simple_spinner_item; any other root throws.
     */
    private fun setLabel(view: View, position: Int): View {
        (view as TextView).text = getItem(position)?.second
        return view
    }
}
