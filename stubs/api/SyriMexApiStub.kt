// STAND-IN: a small replacement for the app's JSON API server (SyriMexApis: POST <base>/common,
// getMemberInfo, givePoint, qrLoto, getFacilityListByArea, getFacilityListByLocation,
// getMapSignature, checkoutDeclare), which can't be had here. It is written from the app's own
// callers and data classes, and does the work from the data file it ships
// (stubs/api/syrimex-data.json): areas, hotels, members keyed by their token, tickets, loto,
// check-out declaration, app versions, banners. State (points, used tickets, device tokens, loto,
// declarations) lives in memory per instance and is loaded fresh from the file at start.
// Tests run it in-process on a free loopback port: val base = SyriMexApiStub().start(); ... shutdown().
package stubs.api

import com.squareup.moshi.Moshi
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Random
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

@Suppress("UNCHECKED_CAST")
class SyriMexApiStub(seed: Long = 1L) {

    /** One request as the stand-in received it: endpoint, the fixedToken header, the JSON body. */
    data class Call(val endpoint: String, val token: String?, val params: Map<String, Any?>)

    private class Member(val token: String, val src: Map<String, Any?>) {
        var points = src.int("enabled_point")
        var lotoPoints = src.int("loto_points")
        var lotoResult: Int? = null
        var declareStatus = src.int("checkout_declare_status")
        var deviceToken: String? = null
    }

    private val json = Moshi.Builder().build().adapter(Any::class.java)
    private val data: Map<String, Any?> = json.fromJson(readData()) as Map<String, Any?>
    private val app = data.obj("app")
    private val hotels = data.list("hotels")
    private val members = data.list("members").associate { it.str("token") to Member(it.str("token"), it) }
    private val tickets = data.list("tickets").associate { it.str("pms_ticket") to it }
    private val usedTickets = tickets.filterValues { it["used"] == true }.keys.toMutableSet()
    private var server: MockWebServer? = null
    /** Drives the loto draw of members whose loto_rule is "random". */
    private val random: Random = Random(seed)

    // ---- switches and values tests may set or read ----
    /** When true every call answers HTTP 503 with {"result":{"errors":[{"errorMessage":...}]}}. */
    @Volatile var maintenance = false
    var maintenanceMessage: String = app.str("maintenance_message")
    /** Versions the request's app_version is compared with (3: below minimum, 2: below latest, 1: none). */
    var latestVersion: String = app.str("latest_version")
    var minimumVersion: String = app.str("minimum_version")
    /** The range (km) the map search answers as its default. */
    var defaultRange: String = data.obj("range_info").str("default")
    /** The day that splits reservations into past (future_flg "0") and next ("1"). */
    var today: LocalDate = LocalDate.now()
    /** Every call received, oldest first. */
    val calls: MutableList<Call> = CopyOnWriteArrayList()

    fun lastCall(endpoint: String): Call? = calls.lastOrNull { it.endpoint == endpoint }
    fun deviceTokenOf(memberToken: String): String? = synchronized(this) { members[memberToken]?.deviceToken }
    fun pointsOf(memberToken: String): Int? = synchronized(this) { members[memberToken]?.points }
    fun lotoPointsOf(memberToken: String): Int? = synchronized(this) { members[memberToken]?.lotoPoints }
    fun setLotoPoints(memberToken: String, points: Int) = synchronized(this) { members.getValue(memberToken).lotoPoints = points }
    fun checkoutDeclareStatusOf(memberToken: String): Int? = synchronized(this) { members[memberToken]?.declareStatus }
    fun isTicketUsed(ticket: String): Boolean = synchronized(this) { ticket in usedTickets }
    /** HMAC-SHA256 (hex) of target with the data file's signature_key, as getMapSignature answers it. */
    fun signatureFor(target: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(app.str("signature_key").toByteArray(), "HmacSHA256"))
        return mac.doFinal(target.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /** Starts listening on 127.0.0.1 at the given port (0: a free one); returns the base URL, e.g. http://127.0.0.1:PORT/v1/app/ */
    fun start(port: Int = 0): String {
        val s = MockWebServer()
        s.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        s.start(InetAddress.getByName("127.0.0.1"), port)
        server = s
        return baseUrl
    }

    val baseUrl: String get() = "http://127.0.0.1:${server?.port ?: error("not started")}/v1/app/"

    fun shutdown() {
        server?.shutdown()
        server = null
    }

    // ---- HTTP ----
    private fun handle(request: RecordedRequest): MockResponse {
        if (maintenance) {
            return reply(503, mapOf("result" to mapOf("errors" to listOf(mapOf("errorMessage" to maintenanceMessage)))))
        }
        val endpoint = request.requestUrl?.pathSegments?.lastOrNull { it.isNotEmpty() } ?: ""
        if (request.method != "POST") return reply(405, failure("E0405", "POST only"))
        val params = try {
            val body = request.body.readUtf8()
            if (body.isBlank()) emptyMap() else json.fromJson(body) as Map<String, Any?>
        } catch (e: Exception) {
            return reply(400, failure("E0400", "Bad request body: ${e.message}"))
        }
        val token = request.getHeader("fixedToken")?.let { URLDecoder.decode(it, "UTF-8") }?.takeIf { it.isNotEmpty() }
        calls.add(Call(endpoint, token, params))
        val answer = synchronized(this) {
            val member = token?.let { members[it] }
            when (endpoint) {
                "common" -> common(params, member)
                "getMemberInfo" -> member?.let { memberInfo(params, it) } ?: notLoggedIn()
                "givePoint" -> member?.let { givePoint(params, it) } ?: notLoggedIn()
                "qrLoto" -> member?.let { qrLoto(params, it) } ?: notLoggedIn()
                "checkoutDeclare" -> member?.let { checkoutDeclare(params, it) } ?: notLoggedIn()
                "getFacilityListByArea" -> byArea(params, member)
                "getFacilityListByLocation" -> byLocation(params, member)
                "getMapSignature" -> mapSignature(params, member)
                else -> return reply(404, failure("E0404", "Unknown endpoint: $endpoint"))
            }
        }
        return reply(200, answer)
    }

    private fun reply(code: Int, body: Any) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(json.serializeNulls().toJson(body))

    private fun ok(data: Map<String, Any?>?) = mapOf("result" to 0, "errors" to emptyList<Any>(), "data" to data)
    private fun failure(code: String, message: String, link: String? = null, data: Map<String, Any?>? = null) =
        mapOf("result" to 1, "errors" to listOf(mapOf("errorCode" to code, "errorMessage" to message, "errorLink" to link)), "data" to data)
    private fun notLoggedIn() = failure("E0001", "ログインしてください。")

    // ---- endpoints ----
    private fun common(p: Map<String, Any?>, m: Member?): Map<String, Any?> {
        (p["device_token"] as? String)?.takeIf { it.isNotEmpty() }?.let { m?.deviceToken = it }
        return ok(commonData(p, m))
    }

    /** The ApiCommonData / CommonInfo fields every answer carries. */
    private fun commonData(p: Map<String, Any?>, m: Member?): MutableMap<String, Any?> {
        val version = p["app_version"]?.toString()?.trim() ?: ""
        val status = when {
            version.isEmpty() -> 1
            compareVersions(version, minimumVersion) < 0 -> 3
            compareVersions(version, latestVersion) < 0 -> 2
            else -> 1
        }
        val banners = data.list("bottom_banners")
        val cost = data.obj("loto").int("cost")
        val declare = data.obj("checkout_declare")
        return linkedMapOf(
            "version_up_status" to status,
            "version_up_msg" to when (status) { 3 -> app.str("version_up_msg_forced"); 2 -> app.str("version_up_msg"); else -> null },
            "store_url" to app.str("store_url"),
            "is_login" to if (m != null) 1 else 0,
            "is_bottom_banner" to if (banners.isEmpty()) 0 else 1,
            "bottom_banner" to banners.map { mapOf("image_url" to it["image_url"], "link_url" to it["link_url"], "disp_type" to it.int("disp_type")) },
            "area" to data.list("areas").map { mapOf("area_cd" to it.str("area_cd"), "area_name" to it.loc("area_name", p)) },
            "qr_loto_flg" to when {
                m == null -> 0
                m.lotoPoints >= cost -> 2
                m.lotoResult != null -> 3
                else -> 1
            },
            "qr_loto_result" to m?.lotoResult,
            "carbon_offset_day_before" to (m?.src?.int("carbon_offset_day_before") ?: 0),
            "carbon_offset_two_day_before" to (m?.src?.int("carbon_offset_two_day_before") ?: 0),
            "mypage_disp_badge_flg" to (m?.src?.int("mypage_disp_badge_flg") ?: 0),
            "checkout_declare_flg" to (m?.src?.int("checkout_declare_flg") ?: 0),
            "checkout_declare_status" to (m?.declareStatus ?: 0),
            "checkout_declare_message" to m?.let { declare.obj("messages")[it.declareStatus.toString()] },
            "is_model" to app.int("is_model"),
            "is_top_banner" to app.int("is_top_banner"),
        )
    }

    private fun memberInfo(p: Map<String, Any?>, m: Member): Map<String, Any?> {
        val s = m.src
        val d = commonData(p, m)
        d["member_info"] = linkedMapOf(
            "name" to s.str("name"), "name_pronunciation" to s.str("name_pronunciation"), "login_id" to s.str("login_id"),
            "ssm_member_id" to s.str("ssm_member_id"), "ssm_member_qr" to s.str("ssm_member_qr"),
            "enabled_point" to m.points, "expired_point" to s.int("expired_point"),
            "expired_date" to s["expired_date"], "current_term_stay_counts" to s["current_term_stay_counts"],
        )
        d["rank_info"] = (s["rank_cd"] as String?)?.let { cd ->
            val rank = data.obj("ranks").obj(cd)
            mapOf("current_rank_name" to rank.str("name"), "current_rank_cd" to cd, "achievement_conditions" to rank.str("achievement_conditions"),
                "rankup_url" to rank.str("rankup_url"), "next_term_rank_cd" to s["next_term_rank_cd"])
        }
        // Past stays (oldest first) then next stays (latest first): the app keeps the last of each kind.
        val fmt = DateTimeFormatter.ofPattern("yyyy/MM/dd")
        val (next, past) = s.list("reservations").partition { !LocalDate.parse(it.str("checkin_date"), fmt).isBefore(today) }
        val urls = data.obj("hotel_urls")
        d["reservation_info"] = mapOf("rsv" to (past.sortedBy { it.str("checkin_date") } + next.sortedByDescending { it.str("checkin_date") }).map { r ->
            val h = hotel(r.str("hi_id"))
            linkedMapOf(
                "hotel_name" to h.loc("hi_name", p), "rsv_date" to r["rsv_date"],
                "rsv_url" to urls.str("reservation").format(r.str("rsv_no")), "checkin_date" to r["checkin_date"],
                "checkin" to h["checkin_time"], "checkout" to h["checkout_time"],
                "facility_img_url" to urls.str("image").format(h.str("hi_id")), "super_checkin" to r["super_checkin"],
                "future_flg" to if (r in next) "1" else "0",
            )
        })
        d["checkout_declare_help"] = if (s.int("checkout_declare_flg") == 1) data.obj("checkout_declare")["help"] else null
        return ok(d)
    }

    private fun givePoint(p: Map<String, Any?>, m: Member): Map<String, Any?> {
        val id = (p["pms_ticket"] as? String)?.trim() ?: ""
        val ticket = tickets[id]
        val link = app.str("contact_url")
        return when {
            id.isEmpty() -> failure("E0200", "チケット番号を入力してください。", link)
            ticket == null -> failure("E0201", "チケット番号が正しくありません。", link)
            id in usedTickets -> failure("E0202", "このチケットは既に使用されています。", link)
            else -> {
                usedTickets.add(id)
                m.points += ticket.int("points")
                mapOf("result" to 0, "errors" to emptyList<Any>())
            }
        }
    }

    private fun qrLoto(p: Map<String, Any?>, m: Member): Map<String, Any?> {
        val loto = data.obj("loto")
        val cost = loto.int("cost")
        if (m.lotoPoints < cost) {
            val d = commonData(p, m)
            d["qr_loto_result"] = 2
            d["qr_loto_point"] = 0
            d["qr_loto_msg"] = loto.str("short_msg").format(cost)
            return ok(d)
        }
        m.lotoPoints -= cost
        val win = when (m.src["loto_rule"]) {
            "win" -> true
            "lose" -> false
            else -> random.nextInt(100) < loto.int("win_rate")
        }
        val prize = if (win) loto.int("prize_point") else 0
        m.points += prize
        m.lotoResult = if (win) 1 else 0
        val d = commonData(p, m)
        d["qr_loto_point"] = prize
        d["qr_loto_msg"] = null
        return ok(d)
    }

    private fun checkoutDeclare(p: Map<String, Any?>, m: Member): Map<String, Any?> {
        val flg = (p["checkout_declare_flg"] as? Number)?.toInt() ?: p["checkout_declare_flg"]?.toString()?.toIntOrNull()
        if (m.src.int("checkout_declare_flg") != 1) return failure("E0301", "申告できるご予約がありません。")
        if (flg != 0 && flg != 1) return failure("E0302", "申告の指定が正しくありません。")
        m.declareStatus = if (flg == 1) 2 else 1
        val d = commonData(p, m)
        d["checkout_declare_alert_message"] = data.obj("checkout_declare")[if (flg == 1) "alert_on" else "alert_off"]
        return ok(d)
    }

    private fun byArea(p: Map<String, Any?>, m: Member?): Map<String, Any?> {
        val area = p["area_cd"]?.toString() ?: return failure("E0101", "エリアを指定してください。")
        val urls = data.obj("hotel_urls")
        val d = commonData(p, m)
        d["hotels"] = mapOf("hotel" to hotels.filter { it.str("area_cd") == area }.sortedBy { it.int("disp_order") }.map { h ->
            linkedMapOf(
                "hi_id" to h.str("hi_id"), "hi_name" to h.loc("hi_name", p), "disp_order" to h.int("disp_order").toString(),
                "room_min" to h.int("room_min").toString(), "room_max" to h.int("room_max").toString(),
                "people_min" to h.int("people_min").toString(), "people_max" to h.int("people_max").toString(),
                "search_url" to urls.str("search").format(h.str("hi_id")),
            )
        })
        return ok(d)
    }

    private fun byLocation(p: Map<String, Any?>, m: Member?): Map<String, Any?> {
        val ri = data.obj("range_info")
        val default = defaultRange
        val rangeInfo = mapOf("default" to default, "choices" to ri.list("choices").map { mapOf("label" to it.str("label"), "value" to it.str("value")) })
        val d = commonData(p, m)
        d["range_info"] = rangeInfo
        val lat = num(p["lat"])
        val lon = num(p["lon"])
        if (lat == null || lon == null) {
            d["count"] = "0"; d["search_msg"] = null; d["hotels"] = mapOf("hotel" to emptyList<Any>())
            return failure("E0102", "現在地を取得できませんでした。", data = d)
        }
        val rawRange = p["range"]?.toString()
        // "all" with is_first 1 is the first search: the default range; "all" otherwise: no limit.
        val range = when {
            rawRange == "all" && num(p["is_first"])?.toInt() == 1 -> default.toDouble()
            rawRange == "all" -> Double.MAX_VALUE
            else -> num(p["range"]) ?: default.toDouble()
        }
        val urls = data.obj("hotel_urls")
        val found = hotels.map { it to haversineKm(lat, lon, it.dbl("lat"), it.dbl("lon")) }
            .filter { it.second <= range }.sortedBy { it.second }
        d["count"] = found.size.toString()
        d["search_msg"] = if (found.isEmpty()) ri.str("search_msg").format(fmtNum(range)) else null
        d["hotels"] = mapOf("hotel" to found.map { (h, km) ->
            linkedMapOf(
                "hi_id" to h.str("hi_id"), "hi_name" to h.loc("hi_name", p), "lat" to fmtNum(h.dbl("lat")), "lon" to fmtNum(h.dbl("lon")),
                "zip_code" to h.str("zip_code"), "address" to h.str("address"), "tel" to h.str("tel"),
                "image_url" to urls.str("image").format(h.str("hi_id")), "distance" to "%.2f".format(java.util.Locale.ROOT, km),
                "official_top_url" to urls.str("official_top").format(h.str("hi_id")), "calender_url" to null, "html" to null,
            )
        })
        return ok(d)
    }

    private fun mapSignature(p: Map<String, Any?>, m: Member?): Map<String, Any?> {
        // The app URL-encodes target before sending; the signature is over the decoded value.
        val target = (p["target"] as? String)?.let { URLDecoder.decode(it, "UTF-8") }
        if (target.isNullOrEmpty()) return failure("E0501", "署名対象が指定されていません。")
        val d = commonData(p, m)
        d["signature"] = signatureFor(target)
        return ok(d)
    }

    // ---- helpers ----
    private fun hotel(id: String) = hotels.first { it.str("hi_id") == id }

    private fun readData(): String {
        val starts = listOfNotNull(File("").absoluteFile, runCatching { File(javaClass.protectionDomain.codeSource.location.toURI()) }.getOrNull())
        for (start in starts) {
            var dir: File? = start
            while (dir != null) {
                val f = File(dir, "stubs/api/syrimex-data.json")
                if (f.isFile) return f.readText()
                dir = dir.parentFile
            }
        }
        error("stubs/api/syrimex-data.json not found")
    }

    companion object {
        fun compareVersions(a: String, b: String): Int {
            val x = a.split('.').map { it.trim().toIntOrNull() ?: 0 }
            val y = b.split('.').map { it.trim().toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(x.size, y.size)) {
                val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
                if (c != 0) return c
            }
            return 0
        }

        /** Great-circle distance in km (haversine, mean Earth radius 6371 km). */
        fun haversineKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
            return 2 * 6371.0 * asin(sqrt(a))
        }

        private fun num(v: Any?): Double? = (v as? Number)?.toDouble() ?: v?.toString()?.toDoubleOrNull()
        private fun fmtNum(v: Double): String = if (v == Math.floor(v) && !v.isInfinite()) v.toLong().toString() else v.toString()
        private fun Map<String, Any?>.str(k: String) = this[k] as String
        private fun Map<String, Any?>.int(k: String) = (this[k] as Number?)?.toInt() ?: 0
        private fun Map<String, Any?>.dbl(k: String) = (this[k] as Number).toDouble()
        private fun Map<String, Any?>.obj(k: String) = this[k] as Map<String, Any?>
        private fun Map<String, Any?>.list(k: String) = (this[k] as List<Map<String, Any?>>?) ?: emptyList()
        /** The *_en variant of a name when the request's lang_cd is "en" and the data has one. */
        private fun Map<String, Any?>.loc(k: String, p: Map<String, Any?>) =
            (if (p["lang_cd"] == "en") this["${k}_en"] as String? else null) ?: str(k)
    }
}
