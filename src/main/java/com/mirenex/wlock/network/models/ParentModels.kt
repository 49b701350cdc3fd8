package com.mirenex.wlock.network.models

import com.google.gson.annotations.SerializedName

/** Тестовое сообщение (toast) на устройство [deviceId]. */
data class DebugToastRequest(
    @SerializedName("device_id") val deviceId: String,
    val message: String,
)

/** Устройства родителей ребёнка. */
data class ChildParentsDevicesResponse(
    val devices: List<ParentDeviceItem>,
)

data class ParentDeviceItem(
    @SerializedName("device_id") val deviceId: String,
    val name: String?,
)

/** Ребёнок (его устройство) в списке родителя. */
data class ParentChildItem(
    @SerializedName("device_id") val deviceId: String,
    val name: String?,
)

/** Запрос ребёнка, ждущий решения родителя (whitelist-приложение или проверка урока). */
data class ParentApprovalRequest(
    val id: Int,
    @SerializedName("device_id") val deviceId: String,
    val title: String?,
    val minutes: Int?,
)

/** Одноразовый токен одобрения и предлагаемые минуты. */
data class ApproveChallengeResponse(
    val token: String,
    val minutes: Int,
)

/**
 * Body of approveParentRequest. It has the same token and minutes fields as
 * ApproveChallengeResponse.
 */
data class ApproveRequestBody(
    val token: String,
    val minutes: Int,
)

/** Последний снимок безопасности ребёнка и число неподтверждённых опасных. */
data class SafetyLatestResponse(
    val latest: SafetyShot?,
    @SerializedName("danger_count") val dangerCount: Int,
)

/**
 * createdAt and shotUrl stay as raw server strings. Nothing here parses them.
 */
data class SafetyShot(
    val id: Int,
    @SerializedName("shot_url") val shotUrl: String?,
    val danger: Boolean,
    val checked: Boolean,
    @SerializedName("created_at") val createdAt: String?,
)

/** Экранное время ребёнка за один день. */
data class ScreenTimeDay(
    @SerializedName("total_minutes") val totalMinutes: Int,
    val apps: List<AppUsageItem>,
)

data class AppUsageItem(
    @SerializedName("package_name") val packageName: String,
    val label: String?,
    val minutes: Int,
)

/**
 * Same avatar fields as MeResponse, but with no defaults.
 */
data class AvatarUploadResponse(
    @SerializedName("avatar_url") val avatarUrl: String?,
    @SerializedName("avatar_source") val avatarSource: String?,
)
