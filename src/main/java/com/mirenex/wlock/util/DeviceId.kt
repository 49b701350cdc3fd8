package com.mirenex.wlock.util

import android.content.Context
import java.util.UUID

/** Идентификатор устройства для сервера. */
object DeviceId {

    /**
     * Создаётся один раз на установку. Хранится не в "wlock_prefs", которые очищаются при выходе.
     */
    @Synchronized
    fun forServer(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences("wlock_device", Context.MODE_PRIVATE)
        // An id already stored is returned as is, so the same install always reports the same id.
        prefs.getString("device_id", null)?.let { return it }
        val id = UUID.randomUUID().toString()
        // commit writes synchronously, so the id is stored before it is returned. With
        // @Synchronized, two first calls cannot create two different ids.
        prefs.edit().putString("device_id", id).commit()
        return id
    }
}
