/*
 * Reacts to a choice in the hotel spinner when it holds more than one entry. It stores the chosen
 * hotel code in CommonConst and sets the activity's room and people ranges. A non-negative code
 * copies the ranges of the matching hotel in CommonConst.hotelList; a negative code takes the
 * min/max over all listed hotels. It then rebuilds the room and people spinners, reselecting the
 * stored people counts.
 */
package jp.co.syrimex.reservation.view

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner

import jp.co.syrimex.reservation.R
import jp.co.syrimex.reservation.common.CommonConst
import jp.co.syrimex.reservation.common.KeyValuePairAdapter

internal class HotelSelectedListener(
    private val hotel: Spinner,
    private val activity: BaseActivity,
    private val rooms: Spinner,
    private val peopleAdult: Spinner,
    private val peopleEss: Spinner,
    private val peopleInfant: Spinner
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // An adapter with one entry or none is skipped entirely, leaving codes and ranges as they
        // were.
        if ((hotel.adapter!! as KeyValuePairAdapter).count > 1) {
            @Suppress("UNCHECKED_CAST")
            val data = (hotel.adapter!! as KeyValuePairAdapter).getItem(position) as Pair<String, String>?
            if (data != null) {
                // A key that parses to a negative number sends control to the aggregate branch
                // below; a non-numeric key throws.
                CommonConst.selectedHotelCode = data?.first?.toInt() ?: -1
                if (CommonConst.selectedHotelCode >= 0) {
                    CommonConst.hotelList?.forEach {
                        // Matches by string equality of hi_id and the item key; if no hotel
                        // matches, the activity keeps its previous ranges.
                        if (it.hi_id == data?.first) {
                            activity.mRoomMin = it.room_min.toInt()
                            activity.mRoomMax = it.room_max.toInt()
                            activity.mPeopleMin = it.people_min.toInt()
                            activity.mPeopleMax = it.people_max.toInt()
                        }
                    }
                }
                else {
                    // Ranges are not reset to 0 first, so they start from current values: with
                    // mRoomMin 2 and hotels of room_min 1 and 3, the result is 1.
                    CommonConst.hotelList?.forEach {
                        if (activity.mRoomMin == 0 || activity.mRoomMin > it.room_min.toInt()) {
                            activity.mRoomMin = it.room_min.toInt()
                        }
                        if (activity.mRoomMax == 0 || activity.mRoomMax < it.room_max.toInt()) {
                            activity.mRoomMax = it.room_max.toInt()
                        }
                        if (activity.mPeopleMin == 0 || activity.mPeopleMin > it.people_min.toInt()) {
                            activity.mPeopleMin = it.people_min.toInt()
                        }
                        if (activity.mPeopleMax == 0 || activity.mPeopleMax < it.people_max.toInt()) {
                            activity.mPeopleMax = it.people_max.toInt()
                        }
                    }
                }
                activity.setRoomSpinner(rooms)
                // Reselects the adult count kept in CommonConst rather than reading the spinner.
                activity.setPeopleSpinner(peopleAdult, R.string.label_adults, CommonConst.selectedPeopleAdult, true)
                activity.setPeopleSpinner(peopleEss, R.string.label_ess, CommonConst.selectedPeopleEss, false)
                activity.setPeopleSpinner(peopleInfant, R.string.label_infant, CommonConst.selectedPeopleInfant, false)
            }
            else {
                // ホテル選択されなかったら
                CommonConst.selectedHotelCode = -1
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
