package com.mirenex.wlock.network

import android.content.Context
import com.google.gson.JsonParser
import com.mirenex.wlock.R
import retrofit2.HttpException

/** Код в `detail`, которым сервер отвечает на паузу без активного окна бонуса. */
private const val NO_ACTIVE_BONUS_WINDOW = "no_active_bonus_window"

/**
 * Строковый `detail` из тела ошибки `{"detail": "..."}`. Тело читается через peek, поэтому
 * его можно прочитать ещё раз (например, [com.mirenex.wlock.sync.UseAccumulatedSync.httpErrorMessage]).
 */
private fun errorDetail(e: HttpException): String? = try {
    // A missing body becomes an empty string, which fails to parse and yields null.
    val body = e.response()?.errorBody()?.source()?.peek()?.readUtf8().orEmpty()
    val d = JsonParser.parseString(body).asJsonObject.get("detail")
    // A detail that is an object or an array gives null, not its JSON text.
    if (d != null && d.isJsonPrimitive) d.asString else null
} catch (_: Exception) {
    null
}

/** 4xx с `{"detail":"no_active_bonus_window"}`: на сервере нет окна бонуса, ставить на паузу нечего. */
fun isNoActiveBonusWindowHttpError(e: HttpException): Boolean =
    e.code() in 400..499 && errorDetail(e) == NO_ACTIVE_BONUS_WINDOW

/** Текст отказа сервера в паузе бонуса: `detail` из ответа, иначе «Ошибка (HTTP код)». */
fun pauseBonusUnlockErrorMessage(context: Context, e: HttpException): String =
    errorDetail(e)?.takeIf { it.isNotBlank() } ?: "${context.getString(R.string.error)} (HTTP ${e.code()})"
