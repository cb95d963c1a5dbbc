/*
 * Groups rank details; only the next-term rank code may be null.
 */
package jp.co.syrimex.reservation.api

data class RankInfo(
    var current_rank_name: String,
    var current_rank_cd: String,
    var achievement_conditions: String,
    var rankup_url: String,
    var next_term_rank_cd: String?
)
