/*
 * Holds the Gson request and response bodies for the core device, auth, unlock and logging
 * endpoints. @SerializedName maps the server's snake_case keys onto camelCase properties. Request
 * types have no defaults and must be filled in by the caller.
 */
package com.mirenex.wlock.network.models

import com.google.gson.annotations.SerializedName

// Ответы: у всех полей есть значения по умолчанию, чтобы Gson создавал объект через конструктор
// без аргументов и отсутствующие в JSON поля не оставались null в ненулевых свойствах.

data class LoginRequest(val username: String, val password: String)

/**
 * NetworkClient uses a default Gson, so a null birthYear is left out of the JSON rather than sent
 * as null.
 */
data class RegisterRequest(
    val username: String,
    val password: String,
    @SerializedName("birth_year") val birthYear: Int?,
    @SerializedName("is_parent") val isParent: Boolean,
)

/** Ответ `me` и `login`. */
data class MeResponse(
    val username: String = "",
    /** "parent" или "child". */
    val role: String = "",
    @SerializedName("avatar_url") val avatarUrl: String? = null,
    @SerializedName("avatar_source") val avatarSource: String? = null,
)

/**
 * Serves as the body for both linkChildDevice and linkParentDevice.
 */
data class LinkChildDeviceRequest(@SerializedName("device_id") val deviceId: String)

/**
 * The id is null when the server omits mirenex_user_id.
 */
data class LinkDeviceResponse(@SerializedName("mirenex_user_id") val mirenexUserId: Int? = null)

data class ChildParentsStatusResponse(@SerializedName("has_parent") val hasParent: Boolean = false)

/**
 * A response missing either flag reads as false, so missing data means no access.
 */
data class WlockAccessResponse(
    @SerializedName("has_access") val hasAccess: Boolean = false,
    @SerializedName("is_superadmin") val isSuperadmin: Boolean = false,
)

/**
 * Holds one app's policy inside CheckResponse. The time counts are nullable Int seconds, while
 * usageTodayByMode uses Long values keyed by mode name. A null field means the server sent nothing
 * for it.
 */
data class AppPolicy(
    @SerializedName("app_path") val appPath: String = "",
    @SerializedName("display_name") val displayName: String? = null,
    val allowed: Boolean = false,
    /** "allow", "deny", "limit" или "default". */
    @SerializedName("rule_access") val ruleAccess: String? = null,
    @SerializedName("has_explicit_policy") val hasExplicitPolicy: Boolean? = null,
    @SerializedName("used_seconds") val usedSeconds: Int? = null,
    @SerializedName("limit_seconds") val limitSeconds: Int? = null,
    @SerializedName("remaining_seconds") val remainingSeconds: Int? = null,
    /** Секунды использования сегодня по режимам: "sleep", "locked", "unlocked". */
    @SerializedName("usage_today_by_mode") val usageTodayByMode: Map<String, Long>? = null,
    /** Готовые строки использования по режимам. */
    @SerializedName("usage_lines_by_mode") val usageLinesByMode: Map<String, String>? = null,
)

/**
 * Arrives in CheckResponse.unlockPins; durationMinutes reads as 0 when the field is missing.
 */
data class UnlockPinItem(
    val id: Long = 0,
    val code: String = "",
    @SerializedName("duration_minutes") val durationMinutes: Int = 0,
)

/** Ответ проверки устройства (`check`); его же строит офлайн [com.mirenex.wlock.repository.DeviceRepository]. */
data class CheckResponse(
    @SerializedName("server_block") val serverBlock: Boolean = false,
    @SerializedName("device_mode") val deviceMode: String = "unlocked",
    @SerializedName("apps_policies") val appsPolicies: List<AppPolicy> = emptyList(),
    val schedule: List<String> = emptyList(),
    @SerializedName("temp_unlock_until") val tempUnlockUntil: String? = null,
    @SerializedName("temp_unlock_from_accumulated") val tempUnlockFromAccumulated: Boolean = false,
    @SerializedName("temp_unlock_from_pin") val tempUnlockFromPin: Boolean? = null,
    @SerializedName("server_time") val serverTime: String? = null,
    @SerializedName("accumulated_minutes") val accumulatedMinutes: Int = 0,
    @SerializedName("is_sleep_time") val isSleepTime: Boolean = false,
    @SerializedName("sleep_time_start") val sleepTimeStart: String? = null,
    @SerializedName("sleep_time_end") val sleepTimeEnd: String? = null,
    @SerializedName("sleep_session_key") val sleepSessionKey: String? = null,
    val timezone: String? = null,
    val description: String? = null,
    @SerializedName("accumulated_daily_limit_minutes") val accumulatedDailyLimitMinutes: Int? = null,
    @SerializedName("accumulated_used_today_minutes") val accumulatedUsedTodayMinutes: Int = 0,
    @SerializedName("accumulated_used_today_local_date") val accumulatedUsedTodayLocalDate: String? = null,
    @SerializedName("unlock_pins") val unlockPins: List<UnlockPinItem> = emptyList(),
    @SerializedName("debug_events_enabled") val debugEventsEnabled: Boolean = false,
    @SerializedName("logcat_mirror") val logcatMirror: Boolean = false,
)

/**
 * A null clientActivatedAt is omitted from the JSON by the default Gson.
 */
data class UseAccumulatedRequest(
    val minutes: Int,
    /** true — только списать с баланса (окно уже открыто офлайн). */
    @SerializedName("deduct_only") val deductOnly: Boolean,
    @SerializedName("client_activated_at") val clientActivatedAt: String?,
)

/**
 * success defaults to false, so a body without "success" reads as a failure and not as a grant.
 */
data class UseAccumulatedResponse(
    val success: Boolean = false,
    /** Остаток накопленных минут. */
    val remaining: Int = 0,
    val until: String? = null,
    val error: String? = null,
    @SerializedName("accumulated_daily_limit_minutes") val accumulatedDailyLimitMinutes: Int? = null,
    @SerializedName("accumulated_used_today_minutes") val accumulatedUsedTodayMinutes: Int = 0,
    @SerializedName("accumulated_used_today_local_date") val accumulatedUsedTodayLocalDate: String? = null,
)

/**
 * The pin id is optional and is left out of the JSON when null.
 */
data class RedeemUnlockPinRequest(val code: String, @SerializedName("pin_id") val pinId: Long?)

data class RedeemUnlockPinResponse(
    val success: Boolean = false,
    val until: String? = null,
    @SerializedName("pin_id") val pinId: Long? = null,
)

/**
 * clientActivatedAt is required; remainingMinutes may be null and is then omitted.
 */
data class PauseBonusRequest(
    @SerializedName("client_activated_at") val clientActivatedAt: String,
    @SerializedName("remaining_minutes") val remainingMinutes: Int?,
)

/**
 * Both counts read as 0 when the server omits them.
 */
data class PauseBonusResponse(
    @SerializedName("remaining_minutes_credited") val remainingMinutesCredited: Int = 0,
    @SerializedName("accumulated_minutes") val accumulatedMinutes: Int = 0,
)

/**
 * Событие журнала. Два набора полей: события интерфейса ([AuditLog][com.mirenex.wlock.audit.AuditLog])
 * и строки spool ([PauseBonusForensicLog][com.mirenex.wlock.audit.PauseBonusForensicLog]).
 */
data class ClientAuditEventItem(
    @SerializedName("event_type") val eventType: String? = null,
    val page: String? = null,
    val service: String? = null,
    val target: String? = null,
    val metadata: Map<String, Any?>? = null,
    val ts: String? = null,
    val source: String? = null,
    val tag: String? = null,
    @SerializedName("app_version") val appVersion: String? = null,
    val message: String? = null,
    val detail: Map<String, Any?>? = null,
    @SerializedName("client_event_at") val clientEventAt: String? = null,
)

/**
 * Serializes as {"events": [...]}.
 */
data class ClientAuditEventsRequest(val events: List<ClientAuditEventItem>)

/**
 * Has no default values, so it is only ever built by the client and sent to the server.
 */
data class WlockDebugEventItem(
    @SerializedName("event_type") val eventType: String,
    @SerializedName("client_ts_utc") val clientTsUtc: String,
    val payload: Map<String, Any?>,
)

/**
 * Sends the device id in the body alongside the events.
 */
data class WlockDebugEventsBatchRequest(
    @SerializedName("device_id") val deviceId: String,
    val events: List<WlockDebugEventItem>,
)

/**
 * WlockRemoteLogs fills loggedAt with Instant.toString(), an ISO-8601 UTC timestamp ending in 'Z'.
 * It records when the line was queued, not when it was uploaded.
 */
data class RemoteLogLine(
    @SerializedName("logged_at") val loggedAt: String,
    val level: String,
    val message: String,
)

/**
 * Serializes as {"lines": [...]}.
 */
data class RemoteLogLinesRequest(val lines: List<RemoteLogLine>)
