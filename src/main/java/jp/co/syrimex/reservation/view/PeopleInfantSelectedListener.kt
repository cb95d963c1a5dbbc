/*
 * Stores the raw list position of the selection in CommonConst.selectedPeopleInfant; the item's
 * key is never read, so position 0 stores 0.
 */
package jp.co.syrimex.reservation.view

import android.view.View
import android.widget.AdapterView

import jp.co.syrimex.reservation.common.CommonConst

internal class PeopleInfantSelectedListener : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        CommonConst.selectedPeopleInfant = position
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
