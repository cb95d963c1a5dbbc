/*
 * Stores the adult count chosen in the adult spinner into CommonConst.selectedPeopleAdult. The
 * count is parsed from the selected pair's key, not taken from the position; a missing or non-pair
 * item stores 0.
 */
package jp.co.syrimex.reservation.view

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner

import jp.co.syrimex.reservation.common.CommonConst

internal class PeopleAdultSelectedListener(
    private val peopleAdult: Spinner
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        @Suppress("UNCHECKED_CAST")
        val pair = peopleAdult.selectedItem as? Pair<String, String>
        val selected = pair?.first?.toInt() ?: 0
        CommonConst.selectedPeopleAdult = selected
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
