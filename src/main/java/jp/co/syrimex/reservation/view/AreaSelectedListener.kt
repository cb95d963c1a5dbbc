/*
 * Reacts to a choice in the area spinner. When a real area is picked, it stores the area code in
 * shared CommonConst state and enables search. It then loads that area's hotel list into the hotel
 * spinner and widens the activity's room and people ranges to cover every hotel in the area. Last,
 * it rebuilds the room and people spinners from those ranges. Picking the placeholder entry (whose
 * label equals the area string resource) or a null item resets the area and hotel codes to -1,
 * disables search and hotel choice, and restores the default hotel adapter.
 */
package jp.co.syrimex.reservation.view

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView

import jp.co.syrimex.reservation.R
import jp.co.syrimex.reservation.common.CommonConst
import jp.co.syrimex.reservation.common.CommonUtil
import jp.co.syrimex.reservation.common.KeyValuePairAdapter

internal class AreaSelectedListener(
    private val areaAdapter: KeyValuePairAdapter,
    private val activity: BaseActivity,
    private val searchBtn: TextView,
    private val hotel: Spinner,
    private val hotelFilter: View,
    private val peopleAdult: Spinner,
    private val rooms: Spinner,
    private val peopleEss: Spinner,
    private val peopleInfant: Spinner,
    private var hotelAdapter: KeyValuePairAdapter
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        @Suppress("UNCHECKED_CAST")
        val data = areaAdapter.getItem(position) as Pair<String, String>?
        if (data != null &&
            data.second != activity.getString(R.string.area)
        ) {
            // 地区選択されたら
            CommonConst.selectedAreaCode = data.first.toInt()
            searchBtn.isEnabled = true

            // 選択された地区のホテル選択肢を作成
            if (CommonConst.hotelListMap.containsKey(data.first)) {
                // hotelListMap is keyed by the same area code string as the item's key.
                CommonConst.hotelList = CommonConst.hotelListMap[data.first]

                activity.setHotelSpinner(hotel, hotelFilter)

                // ホテル選択肢からプルダウンの内容を決定
                activity.mRoomMin = 0
                activity.mRoomMax = 0
                CommonConst.hotelList?.forEach {
                    if (activity.mRoomMin == 0 || activity.mRoomMin > it.room_min.toInt()) {
                        activity.mRoomMin = it.room_min.toInt()
                    }
                    if (activity.mRoomMax == 0 || activity.mRoomMax < it.room_max.toInt()) {
                        activity.mRoomMax = it.room_max.toInt()
                    }
                }
                @Suppress("UNCHECKED_CAST")
                val adult = peopleAdult.selectedItem as? Pair<String, String>
                // Read before setPeopleSpinner rebuilds the adult spinner, so the previous adult
                // choice can be reselected; no selection becomes 0.
                val selectedAdult = adult?.first?.toInt()
                activity.mPeopleMin = 0
                activity.mPeopleMax = 0
                CommonConst.hotelList?.forEach {
                    if (activity.mPeopleMin == 0 || activity.mPeopleMin > it.people_min.toInt()) {
                        activity.mPeopleMin = it.people_min.toInt()
                    }
                    if (activity.mPeopleMax == 0 || activity.mPeopleMax < it.people_max.toInt()) {
                        activity.mPeopleMax = it.people_max.toInt()
                    }
                }

                // These builders must run after both loops, because they size the spinners from
                // mRoomMin/Max and mPeopleMin/Max set above.
                activity.setRoomSpinner(rooms)
                activity.setPeopleSpinner(peopleAdult, R.string.label_adults, selectedAdult ?: 0, true)
                activity.setPeopleSpinner(peopleEss, R.string.label_ess, CommonConst.selectedPeopleEss, false)
                activity.setPeopleSpinner(peopleInfant, R.string.label_infant, CommonConst.selectedPeopleInfant, false)
            }
            else {
                hotel.isEnabled = false
                hotelFilter.visibility = View.VISIBLE
                activity.showMessage(activity.getString(R.string.get_failure))
            }
        }
        else {
            // 地区選択されなかったら
            CommonConst.selectedAreaCode         = -1
            CommonConst.selectedHotelCode        = -1
            hotel.isEnabled             = false
            hotelFilter.visibility      = View.VISIBLE
            searchBtn.isEnabled         = false
            // Replaces the stored adapter with a fresh one built from the default hotel_list
            // resource, clearing the area's hotels.
            hotelAdapter = KeyValuePairAdapter(activity, CommonUtil.createDataList(activity, R.array.hotel_list))
            hotel.adapter = hotelAdapter
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
