/*
 * A plain stand-in of the WLock server. The real server commands the child devices and is not rebuilt here; this
 * one serves every call of the app's ApiService (network/ApiService.kt) from in-memory state and computes each
 * answer from the request and that state. It listens on 127.0.0.1 only (okhttp's MockWebServer with a Dispatcher).
 *
 * Tests: `val s = WlockServerStandIn(); s.start(); NetworkClient.baseUrl = s.baseUrl`; seed or read the public
 * state (users, sessions, devices, links, lessons, requests, screenTime, the received logs, calls); make calls fail
 * with failNext(...) or `offline = true`; shutdown() at the end. Answers are made under the stand-in's lock; read the
 * lists once the app's calls are done.
 */
package com.mirenex.wlock.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy

class WlockServerStandIn {

    class User(val id: Int, val name: String, var password: String, val role: String, var hasAccess: Boolean, var isSuperadmin: Boolean) {
        var avatarUrl: String? = null
        var avatarSource: String? = null
        var avatar: ByteArray? = null
        var avatarType = "image/jpeg"
        val settings = mutableMapOf<String, JsonElement>()
    }

    class Pin(val id: Long, val code: String, val minutes: Int)

    /** One device with its lock state; [until] is the temp unlock end. */
    class Device(val id: String) {
        var child: String? = null
        var parent: String? = null
        var balance = 0
        var dailyLimit: Int? = null
        var usedToday = 0
        var usedDate: LocalDate? = null
        var until: Instant? = null
        var fromAccumulated = false
        var fromPin = false
        var sleepStart: String? = null
        var sleepEnd: String? = null
        var schedule = listOf<String>()
        var serverBlock = false
        var timezone: String = ZoneId.systemDefault().id
        var description: String? = null
        val pins = mutableListOf<Pin>()
        var policies = listOf<Map<String, Any?>>()
        var debugEventsEnabled = false
        var logcatMirror = false
        val safety = mutableListOf<Shot>()
        val zone: ZoneId get() = ZoneId.of(timezone)
    }

    class Shot(val id: Int, val shotUrl: String?, val danger: Boolean, var checked: Boolean = false, val createdAt: String = Instant.now().toString())

    /** A child's request waiting for a parent; [kind] is "whitelist-requests" or "lesson-proctor-requests". */
    class Request(val id: Int, val kind: String, val deviceId: String, val title: String, val minutes: Int) {
        var status = "pending"
        var token: String? = null
        var grantedMinutes: Int? = null
    }

    class Lesson(
        val id: Int, val title: String, val workTitle: String, val content: String, val grade: Int? = null,
        val sequenceNum: Int? = null, val partNumber: Int? = null, val minutesPer100Words: Double? = null,
    ) {
        val md5: String get() = MessageDigest.getInstance("MD5").digest(content.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    class Call(val method: String, val path: String, val body: String)

    private class Fail(val pattern: Regex, var times: Int, val status: Int, val body: String)

    val users = mutableMapOf<String, User>()
    /** Session cookie value → username. */
    val sessions = mutableMapOf<String, String>()
    val devices = mutableMapOf<String, Device>()
    /** (parent, child) pairs. */
    val links = mutableSetOf<Pair<String, String>>()
    val lessons = mutableListOf<Lesson>()
    val requests = mutableListOf<Request>()
    /** deviceId → date (yyyy-MM-dd) → apps (package to label and minutes). */
    val screenTime = mutableMapOf<String, MutableMap<String, List<Triple<String, String, Int>>>>()

    val calls = mutableListOf<Call>()
    val auditEvents = mutableListOf<JsonObject>()
    /** Debug events, each with its batch's `device_id` added. */
    val debugEvents = mutableListOf<JsonObject>()
    val remoteLogs = mutableMapOf<String, MutableList<JsonObject>>()
    val toasts = mutableListOf<Pair<String, String>>()

    /** Every call breaks the connection (the app sees an IOException), as if the server were unreachable. */
    @Volatile var offline = false
    /** Each answer is held back this long after its request is recorded, as by a slow server. */
    @Volatile var slowMs = 0L
    private val fails = mutableListOf<Fail>()
    private var nextId = 1

    private val server = MockWebServer().also {
        it.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request).setHeadersDelay(slowMs, TimeUnit.MILLISECONDS)
        }
    }
    private val gson = GsonBuilder().serializeNulls().create()

    init {
        user("kid", "kid-pass", "child")
        user("parent", "parent-pass", "parent")
        user("noaccess", "noaccess-pass", "parent", hasAccess = false)
        links += "parent" to "kid"
    }

    fun start(): String {
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return baseUrl
    }

    val baseUrl: String get() = server.url("/").toString()

    fun shutdown() = server.shutdown()

    fun user(name: String, password: String, role: String, hasAccess: Boolean = true, isSuperadmin: Boolean = false) =
        User(users.size + 1, name, password, role, hasAccess, isSuperadmin).also { users[name] = it }

    @Synchronized fun device(id: String): Device = devices.getOrPut(id) { Device(id) }

    @Synchronized fun addPin(deviceId: String, code: String, minutes: Int) = Pin(nextId++.toLong(), code, minutes).also { device(deviceId).pins += it }

    @Synchronized fun addRequest(kind: String, deviceId: String, title: String, minutes: Int) =
        Request(nextId++, kind, deviceId, title, minutes).also { requests += it }

    @Synchronized fun addShot(deviceId: String, danger: Boolean, shotUrl: String? = null) =
        Shot(nextId++, shotUrl, danger).also { device(deviceId).safety += it }

    /** The next [times] calls whose "METHOD /path?query" matches [pattern] get [status] and [body]; status 0 breaks the connection. */
    @Synchronized fun failNext(pattern: String, times: Int = 1, status: Int = 500, body: String = """{"detail":"stand-in failure"}""") {
        fails += Fail(Regex(pattern), times, status, body)
    }

    @Synchronized private fun answer(request: RecordedRequest): MockResponse {
        val method = request.method.orEmpty()
        val path = request.path.orEmpty()
        val body = request.body.clone().readUtf8()
        calls += Call(method, path, body)
        if (offline) return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
        fails.firstOrNull { it.times > 0 && it.pattern.containsMatchIn("$method $path") }?.let {
            it.times--
            return if (it.status <= 0) MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
            else MockResponse().setResponseCode(it.status).setHeader("Content-Type", "application/json").setBody(it.body)
        }
        return try {
            route(method, path.substringBefore('?'), request, body)
        } catch (e: RuntimeException) {
            err(422, "bad request: ${e.message}")
        }
    }

    private fun route(m: String, path: String, req: RecordedRequest, body: String): MockResponse {
        fun at(method: String, pattern: String): List<String>? =
            if (method != m) null else Regex(pattern).matchEntire(path)?.groupValues?.drop(1)
        val json by lazy { JsonParser.parseString(body).asJsonObject }

        at("POST", "/api/auth/login")?.let {
            val u = users[json.str("username")]?.takeIf { it.password == json.str("password") }
                ?: return err(401, "Неверное имя пользователя или пароль")
            return signIn(u)
        }
        at("POST", "/api/auth/register")?.let {
            val name = json.str("username")?.trim().orEmpty()
            val password = json.str("password").orEmpty()
            val year = json.int("birth_year")
            if (name.isEmpty() || password.isEmpty()) return err(422, "Нужны логин и пароль")
            if (name in users) return err(409, "Логин уже занят")
            if (year == null || year !in 1900..LocalDate.now().year) return err(422, "Укажите год рождения")
            val u = user(name, password, if (json.get("is_parent")?.asBoolean == true) "parent" else "child")
            return signIn(u)
        }
        at("GET", "/media/avatars/([^/]+)")?.let { (name) ->
            val u = users[name]?.takeIf { it.avatar != null } ?: return err(404, "Нет аватара")
            return MockResponse().setHeader("Content-Type", u.avatarType).setBody(okio.Buffer().write(u.avatar!!))
        }
        val user = req.getHeader("Cookie").orEmpty().split(';').map { it.trim() }
            .firstNotNullOfOrNull { if (it.startsWith("session=")) sessions[it.removePrefix("session=")] else null }
            ?.let { users[it] } ?: return err(401, "Сессия недействительна")

        at("POST", "/api/auth/logout")?.let {
            sessions.values.removeAll { it == user.name }
            return ok(mapOf("ok" to true))
        }
        at("GET", "/api/me")?.let { return ok(me(user)) }
        at("POST", "/api/me/avatar")?.let {
            val boundary = req.getHeader("Content-Type")!!.toMediaType().parameter("boundary")!!
            MultipartReader(req.body.clone(), boundary).use { r ->
                while (true) {
                    val part = r.nextPart() ?: return err(422, "Нет части file")
                    if (part.headers["Content-Disposition"]?.contains("name=\"file\"") != true) continue
                    user.avatar = part.body.readByteArray()
                    part.headers["Content-Type"]?.let { user.avatarType = it }
                    break
                }
            }
            user.avatarUrl = req.requestUrl!!.resolve("/media/avatars/${user.name}?v=${nextId++}").toString()
            user.avatarSource = "upload"
            return ok(mapOf("avatar_url" to user.avatarUrl, "avatar_source" to user.avatarSource))
        }
        at("GET", "/api/wlock/access")?.let { return ok(mapOf("has_access" to user.hasAccess, "is_superadmin" to user.isSuperadmin)) }
        at("POST", "/api/(child|parent)/link-device")?.let { (role) ->
            if (user.role != role) return err(403, "Только для роли $role")
            val d = device(json.str("device_id") ?: return err(422, "Нет device_id"))
            if (role == "child") d.child = user.name else d.parent = user.name
            return ok(mapOf("mirenex_user_id" to user.id))
        }
        at("GET", "/api/child/parents/status")?.let { return ok(mapOf("has_parent" to links.any { it.second == user.name })) }
        at("GET", "/api/child/parents/devices")?.let {
            val parents = links.filter { it.second == user.name }.map { it.first }
            return ok(mapOf("devices" to devices.values.filter { it.parent in parents }.map { mapOf("device_id" to it.id, "name" to "Устройство ${it.parent}") }))
        }
        at("GET", "/api/user/settings")?.let {
            val key = req.requestUrl!!.queryParameter("key") ?: return err(422, "Нет key")
            return ok(user.settings[key] ?: JsonObject())
        }
        at("POST", "/api/user/settings")?.let {
            user.settings[json.str("key") ?: return err(422, "Нет key")] = json.get("value")
            return ok(mapOf("ok" to true))
        }
        at("POST", "/api/debug/toast")?.let {
            toasts += (json.str("device_id") ?: return err(422, "Нет device_id")) to json.str("message").orEmpty()
            return ok(mapOf("ok" to true))
        }
        at("POST", "/api/audit/client-events")?.let {
            json.getAsJsonArray("events").forEach { auditEvents += it.asJsonObject }
            return ok(mapOf("ok" to true))
        }
        at("POST", "/api/wlock/debug-events/batch")?.let {
            val did = json.str("device_id") ?: return err(422, "Нет device_id")
            json.getAsJsonArray("events").forEach { debugEvents += it.asJsonObject.deepCopy().apply { addProperty("device_id", did) } }
            return ok(mapOf("ok" to true))
        }
        at("GET", "/api/reading/lessons")?.let {
            return ok(lessons.map {
                mapOf(
                    "id" to it.id, "title" to it.title, "work_title" to it.workTitle, "grade" to it.grade,
                    "sequence_num" to it.sequenceNum, "part_number" to it.partNumber, "content_md5" to it.md5,
                    "minutes_per_100_words" to (it.minutesPer100Words ?: DEFAULT_MINUTES_PER_100_WORDS),
                )
            })
        }
        at("GET", "/api/reading/lessons/([^/]+)")?.let { (id) ->
            val l = lessons.firstOrNull { it.id.toString() == id } ?: return err(404, "Урок не найден")
            return ok(mapOf(
                "content" to l.content, "title" to l.title, "work_title" to l.workTitle, "school_grade" to l.grade,
                "content_md5" to l.md5, "minutes_per_100_words" to l.minutesPer100Words,
                "default_minutes_per_100_words" to DEFAULT_MINUTES_PER_100_WORDS,
            ))
        }
        if (path.startsWith("/api/wlock/devices/")) return deviceRoute(m, path.removePrefix("/api/wlock/devices/"), user) { json }
        if (path.startsWith("/api/parent/")) return parentRoute(m, path.removePrefix("/api/parent/"), user, req) { json }
        return err(404, "Not Found")
    }

    private fun deviceRoute(m: String, rest: String, user: User, json: () -> JsonObject): MockResponse {
        val id = rest.substringBefore('/')
        val action = rest.substringAfter('/', "")
        val d = device(id)
        val mine = (d.child == null && d.parent == null) || user.name == d.child || user.name == d.parent ||
            d.child?.let { (user.name to it) in links } == true
        if (!mine) return err(403, "Нет доступа к устройству")
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        rollDay(d)
        val active = d.until?.isAfter(now) == true
        return when ("$m $action") {
            "GET check" -> ok(check(d, now))
            "POST use-accumulated" -> {
                val b = json()
                val minutes = b.int("minutes") ?: return err(422, "Нет minutes")
                val deductOnly = b.get("deduct_only")?.asBoolean == true
                if (minutes <= 0) return err(400, "Число минут должно быть больше нуля")
                if (deductOnly) {
                    // The window was opened offline; only the balance and the day's use follow, if the balance holds it.
                    if (d.balance < minutes) return ok(mapOf("success" to false, "error" to "Недостаточно накопленных минут: ${d.balance}", "remaining" to d.balance))
                    d.balance -= minutes
                    d.usedToday += minutes
                } else {
                    if (sleeping(d, now)) return err(403, "Во время сна нельзя использовать накопленное время")
                    if (d.balance < minutes) return err(400, "Недостаточно накопленных минут: ${d.balance}")
                    d.dailyLimit?.let { if (d.usedToday + minutes > it) return err(400, "Дневной лимит $it мин, использовано ${d.usedToday} мин") }
                    d.balance -= minutes
                    d.usedToday += minutes
                    d.until = (if (active) d.until!! else now).plus(Duration.ofMinutes(minutes.toLong()))
                    d.fromAccumulated = true
                    d.fromPin = false
                }
                ok(mapOf(
                    "success" to true, "remaining" to d.balance, "until" to d.until?.takeIf { it.isAfter(now) }?.toString(),
                    "accumulated_daily_limit_minutes" to d.dailyLimit, "accumulated_used_today_minutes" to d.usedToday,
                    "accumulated_used_today_local_date" to d.usedDate.toString(),
                ))
            }
            "POST pause-bonus" -> {
                if (!active) return err(409, "no_active_bonus_window")
                val credited = if (d.fromAccumulated) (Duration.between(now, d.until).seconds / 60).toInt() else 0
                d.balance += credited
                d.usedToday = (d.usedToday - credited).coerceAtLeast(0)
                d.until = now
                ok(mapOf("remaining_minutes_credited" to credited, "accumulated_minutes" to d.balance))
            }
            "POST unlock-pins/redeem" -> {
                val b = json()
                val code = b.str("code")?.trim().orEmpty()
                val pinId = b.get("pin_id")?.takeUnless { it.isJsonNull }?.asLong
                // A queued redeem whose pin is gone (used or withdrawn) is answered, not refused.
                if (pinId != null && d.pins.none { it.id == pinId }) return ok(mapOf("success" to false, "error" to "PIN уже использован"))
                val pin = d.pins.firstOrNull { it.code == code && (pinId == null || it.id == pinId) }
                    ?: return err(if (code.isEmpty()) 400 else 404, if (code.isEmpty()) "Введите PIN" else "Неверный или уже использованный PIN")
                d.pins -= pin
                d.until = (if (active) d.until!! else now).plus(Duration.ofMinutes(maxOf(1, pin.minutes).toLong()))
                d.fromPin = true
                d.fromAccumulated = false
                ok(mapOf("success" to true, "until" to d.until.toString(), "pin_id" to pin.id))
            }
            "POST logs" -> {
                json().getAsJsonArray("lines").forEach { remoteLogs.getOrPut(id) { mutableListOf() } += it.asJsonObject }
                ok(mapOf("ok" to true))
            }
            else -> err(404, "Not Found")
        }
    }

    private fun parentRoute(m: String, rest: String, user: User, req: RecordedRequest, json: () -> JsonObject): MockResponse {
        if (user.role != "parent") return err(403, "Только для родителей")
        val children = links.filter { it.first == user.name }.map { it.second }
        val mine = devices.values.filter { it.child in children }
        val seg = rest.split('/')
        if (m == "GET" && rest == "children") return ok(mine.map { mapOf("device_id" to it.id, "name" to it.child) })
        if (seg[0] == "children" && seg.size >= 3) {
            val d = mine.firstOrNull { it.id == seg[1] } ?: return err(404, "Устройство не найдено")
            return when ("$m ${seg.drop(2).joinToString("/")}") {
                "GET safety/latest" -> ok(mapOf(
                    "latest" to d.safety.maxByOrNull { it.id }?.let {
                        mapOf("id" to it.id, "shot_url" to it.shotUrl, "danger" to it.danger, "checked" to it.checked, "created_at" to it.createdAt)
                    },
                    "danger_count" to d.safety.count { it.danger && !it.checked },
                ))
                "POST safety/ack-danger" -> {
                    d.safety.filter { it.danger }.forEach { it.checked = true }
                    ok(mapOf("ok" to true))
                }
                "GET screen-time" -> {
                    val date = req.requestUrl!!.queryParameter("date") ?: return err(422, "Нет date")
                    val apps = screenTime[d.id]?.get(date).orEmpty()
                    ok(mapOf(
                        "total_minutes" to apps.sumOf { it.third },
                        "apps" to apps.map { mapOf("package_name" to it.first, "label" to it.second, "minutes" to it.third) },
                    ))
                }
                else -> err(404, "Not Found")
            }
        }
        if (seg[0] !in KINDS) return err(404, "Not Found")
        val mineIds = mine.map { it.id }
        if (seg.size == 1 && m == "GET") {
            return ok(requests.filter { it.kind == seg[0] && it.status == "pending" && it.deviceId in mineIds }
                .map { mapOf("id" to it.id, "device_id" to it.deviceId, "title" to it.title, "minutes" to it.minutes) })
        }
        val r = requests.firstOrNull { it.kind == seg[0] && it.id.toString() == seg.getOrNull(1) && it.deviceId in mineIds }
            ?: return err(404, "Запрос не найден")
        if (m != "POST" || seg.size != 3) return err(404, "Not Found")
        if (r.status != "pending") return err(409, "Запрос уже решён: ${r.status}")
        return when (seg[2]) {
            "challenge" -> {
                r.token = UUID.randomUUID().toString()
                ok(mapOf("token" to r.token, "minutes" to r.minutes))
            }
            "approve" -> {
                val b = json()
                val minutes = b.int("minutes") ?: return err(422, "Нет minutes")
                if (r.token == null || b.str("token") != r.token) return err(403, "Неверный токен подтверждения")
                if (minutes <= 0) return err(400, "Число минут должно быть больше нуля")
                r.token = null
                r.status = "approved"
                r.grantedMinutes = minutes
                val d = device(r.deviceId)
                if (r.kind == KINDS[1]) {
                    d.balance += minutes
                } else {
                    val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
                    d.until = maxOf(now, d.until ?: now).plus(Duration.ofMinutes(minutes.toLong()))
                    d.fromAccumulated = false
                    d.fromPin = false
                }
                ok(mapOf("ok" to true))
            }
            "dismiss" -> {
                r.status = "dismissed"
                r.token = null
                ok(mapOf("ok" to true))
            }
            else -> err(404, "Not Found")
        }
    }

    private fun check(d: Device, now: Instant): Map<String, Any?> {
        val sleep = sleeping(d, now)
        val active = d.until?.isAfter(now) == true
        val mode = when {
            sleep -> "sleep"
            active -> "unlocked"
            d.serverBlock -> "locked"
            d.schedule.isEmpty() -> "unlocked"
            d.schedule.any { within(it.substringBefore('-'), it.substringAfter('-'), d, now) } -> "unlocked"
            else -> "locked"
        }
        val local = now.atZone(d.zone)
        val sleepDay = if (sleep && local.toLocalTime() < LocalTime.parse(d.sleepStart)) local.toLocalDate().minusDays(1) else local.toLocalDate()
        return mapOf(
            "server_block" to d.serverBlock, "device_mode" to mode, "apps_policies" to d.policies, "schedule" to d.schedule,
            "temp_unlock_until" to d.until?.takeIf { active }?.toString(),
            "temp_unlock_from_accumulated" to (active && d.fromAccumulated), "temp_unlock_from_pin" to (active && d.fromPin),
            "server_time" to now.toString(), "accumulated_minutes" to d.balance, "is_sleep_time" to sleep,
            "sleep_time_start" to d.sleepStart, "sleep_time_end" to d.sleepEnd,
            "sleep_session_key" to (if (sleep) "${d.id}:$sleepDay" else null), "timezone" to d.timezone,
            "description" to d.description, "accumulated_daily_limit_minutes" to d.dailyLimit,
            "accumulated_used_today_minutes" to d.usedToday, "accumulated_used_today_local_date" to d.usedDate.toString(),
            "unlock_pins" to d.pins.map { mapOf("id" to it.id, "code" to it.code, "duration_minutes" to it.minutes) },
            "debug_events_enabled" to d.debugEventsEnabled, "logcat_mirror" to d.logcatMirror,
        )
    }

    private fun rollDay(d: Device) {
        val today = LocalDate.now(d.zone)
        if (d.usedDate != today) {
            d.usedDate = today
            d.usedToday = 0
        }
    }

    private fun sleeping(d: Device, now: Instant) = d.sleepStart != null && d.sleepEnd != null && within(d.sleepStart!!, d.sleepEnd!!, d, now)

    /** [now] in the device's local [start, end); an end before the start runs over midnight. */
    private fun within(start: String, end: String, d: Device, now: Instant): Boolean {
        val s = LocalTime.parse(start.trim())
        val e = LocalTime.parse(end.trim())
        val t = now.atZone(d.zone).toLocalTime()
        return if (s <= e) t >= s && t < e else t >= s || t < e
    }

    /** A new session for [u]: its profile with the session cookie. */
    private fun signIn(u: User): MockResponse {
        val token = UUID.randomUUID().toString()
        sessions[token] = u.name
        return ok(me(u)).addHeader("Set-Cookie", "session=$token; Path=/; HttpOnly")
    }

    private fun me(u: User) = mapOf("username" to u.name, "role" to u.role, "avatar_url" to u.avatarUrl, "avatar_source" to u.avatarSource)

    private fun ok(body: Any?) = MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    private fun err(code: Int, detail: String) = ok(mapOf("detail" to detail)).setResponseCode(code)

    private fun JsonObject.str(k: String) = get(k)?.takeUnless { it.isJsonNull }?.asString

    private fun JsonObject.int(k: String) = get(k)?.takeUnless { it.isJsonNull }?.asInt

    companion object {
        val KINDS = listOf("whitelist-requests", "lesson-proctor-requests")
        const val DEFAULT_MINUTES_PER_100_WORDS = 2.0
    }
}
