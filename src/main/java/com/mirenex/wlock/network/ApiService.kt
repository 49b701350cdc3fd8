/*
 * Declares the server's HTTP endpoints as Retrofit suspend functions; NetworkClient.api builds the
 * implementation, so every call shares its OkHttp client and cookie jar. A non-2xx response makes
 * the call throw retrofit2.HttpException, which NetworkErrors.kt reads for the server's detail
 * text. Device-scoped endpoints take the device id as a path segment, and the parent approval
 * endpoints take a kind segment naming the request list.
 */
package com.mirenex.wlock.network

import com.mirenex.wlock.network.models.*
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.http.*

/** Серверное API WLock (Retrofit). */
interface ApiService {
    /** Вход; сессия приходит в cookie. 401 — неверный логин или пароль. */
    @POST("api/auth/login")
    suspend fun login(@Body body: LoginRequest): MeResponse

    /** Регистрация; как и вход, отвечает профилем и ставит cookie сессии. */
    @POST("api/auth/register")
    suspend fun register(@Body body: RegisterRequest): MeResponse

    // The Unit return means Retrofit reads no response body. Only the status code decides success.
    @POST("api/auth/logout")
    suspend fun logout()

    // The call carries no credentials of its own; it depends on the session cookie that login or
    // register stored through NetworkClient's cookie jar.
    @GET("api/me")
    suspend fun me(): MeResponse

    // Sends the same LinkChildDeviceRequest body type as linkParentDevice; only the path differs.
    @POST("api/child/link-device")
    suspend fun linkChildDevice(@Body body: LinkChildDeviceRequest): LinkDeviceResponse

    @POST("api/parent/link-device")
    suspend fun linkParentDevice(@Body body: LinkChildDeviceRequest): LinkDeviceResponse

    @GET("api/child/parents/status")
    suspend fun childParentsStatus(): ChildParentsStatusResponse

    @GET("api/wlock/access")
    suspend fun wlockAccess(): WlockAccessResponse

    /** Состояние блокировки устройства. */
    @GET("api/wlock/devices/{deviceId}/check")
    suspend fun checkDevice(@Path("deviceId") deviceId: String): CheckResponse

    /** 400 — мало минут или лимит; 403 — время сна. */
    @POST("api/wlock/devices/{deviceId}/use-accumulated")
    suspend fun useAccumulatedTime(@Path("deviceId") deviceId: String, @Body body: UseAccumulatedRequest): UseAccumulatedResponse

    /** 409 с `{"detail":"no_active_bonus_window"}` — активного окна бонуса нет. */
    @POST("api/wlock/devices/{deviceId}/pause-bonus")
    suspend fun pauseBonusUnlock(@Path("deviceId") deviceId: String, @Body body: PauseBonusRequest): PauseBonusResponse

    // The body carries the typed code and an optional pin id. When pinId is null, default Gson
    // leaves the field out.
    @POST("api/wlock/devices/{deviceId}/unlock-pins/redeem")
    suspend fun redeemUnlockPin(@Path("deviceId") deviceId: String, @Body body: RedeemUnlockPinRequest): RedeemUnlockPinResponse

    // Sends a batch of ClientAuditEventItem objects wrapped under "events". There is no response
    // body.
    @POST("api/audit/client-events")
    suspend fun postAuditClientEvents(@Body body: ClientAuditEventsRequest)

    // The device id travels in the request body here, whereas postRemoteLogs puts it in the path.
    @POST("api/wlock/debug-events/batch")
    suspend fun postWlockDebugEventsBatch(@Body body: WlockDebugEventsBatchRequest)

    // Called by WlockRemoteLogs.flush with at most 100 lines per request; if this throws, flush
    // puts the batch back at the head of its queue and stops.
    @POST("api/wlock/devices/{deviceId}/logs")
    suspend fun postRemoteLogs(@Path("deviceId") deviceId: String, @Body body: RemoteLogLinesRequest)


    /** Тестовое сообщение (toast) на устройство. */
    @POST("api/debug/toast")
    suspend fun debugToast(@Body body: DebugToastRequest): Map<String, Any>

    @GET("api/child/parents/devices")
    suspend fun childParentsDevices(): ChildParentsDevicesResponse

    /** Значение настройки пользователя по ключу; `{}`, если её нет. */
    @GET("api/user/settings")
    suspend fun getUserSetting(@Query("key") key: String): Map<String, Any?>?

    /** Тело: {"key": ..., "value": ...}. */
    @POST("api/user/settings")
    suspend fun updateUserSetting(@Body body: Map<String, @JvmSuppressWildcards Any>)

    // The caller builds the MultipartBody.Part, including its form field name and file name;
    // Retrofit only adds the multipart envelope.
    @Multipart
    @POST("api/me/avatar")
    suspend fun uploadAvatar(@Part file: MultipartBody.Part): AvatarUploadResponse

    @GET("api/reading/lessons")
    suspend fun getReadingLessons(): List<ReadingLessonItem>

    // The path id is a String here, while ReadingLessonItem.id is an Int, so callers convert it.
    @GET("api/reading/lessons/{id}")
    suspend fun getReadingLesson(@Path("id") id: String): ReadingLessonDetail

    @GET("api/parent/children")
    suspend fun getParentChildren(): List<ParentChildItem>

    /** [kind]: "whitelist-requests" или "lesson-proctor-requests"; только ожидающие решения. */
    @GET("api/parent/{kind}")
    suspend fun getParentRequests(@Path("kind") kind: String): List<ParentApprovalRequest>

    // Fetches the one-time token and proposed minutes that approveParentRequest must send back in
    // ApproveRequestBody. kind takes the same values as in getParentRequests.
    @POST("api/parent/{kind}/{id}/challenge")
    suspend fun getParentRequestChallenge(@Path("kind") kind: String, @Path("id") id: Int): ApproveChallengeResponse

    // Completes a request using the token from getParentRequestChallenge; the minutes may differ
    // from the proposed value.
    @POST("api/parent/{kind}/{id}/approve")
    suspend fun approveParentRequest(@Path("kind") kind: String, @Path("id") id: Int, @Body body: ApproveRequestBody)

    // Closes the request without a body and without granting minutes.
    @POST("api/parent/{kind}/{id}/dismiss")
    suspend fun dismissParentRequest(@Path("kind") kind: String, @Path("id") id: Int)

    @GET("api/parent/children/{deviceId}/safety/latest")
    suspend fun getSafetyLatest(@Path("deviceId") deviceId: String): SafetyLatestResponse

    // Acknowledges danger shots for this child; afterwards SafetyLatestResponse.dangerCount is
    // meant to count only unacknowledged ones.
    @POST("api/parent/children/{deviceId}/safety/ack-danger")
    suspend fun ackSafetyDanger(@Path("deviceId") deviceId: String)

    /** [date]: yyyy-MM-dd. */
    @GET("api/parent/children/{deviceId}/screen-time")
    suspend fun getScreenTimeDay(@Path("deviceId") deviceId: String, @Query("date") date: String): ScreenTimeDay

}
