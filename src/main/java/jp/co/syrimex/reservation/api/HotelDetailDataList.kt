/*
 * Wraps HotelDetailData entries in a nullable hotel list, so readers must handle null.
 */
package jp.co.syrimex.reservation.api

data class HotelDetailDataList(var hotel: List<HotelDetailData>?)
