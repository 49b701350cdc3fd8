package com.mirenex.wlock.security

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Настройки PIN-блокировки родительского режима.
 *
 * Хранятся в EncryptedSharedPreferences; если шифрованное хранилище недоступно — в обычных
 * SharedPreferences с тем же именем (как в E2EKeyStore).
 */
class ParentAppLockStore(context: Context) {
    /**
     * If the encrypted store cannot be created, the catch below reads and writes an unencrypted
     * file with the same name.
     */
    private val prefs: SharedPreferences = try {
        EncryptedSharedPreferences.create(
            context,
            PREF_NAME,
            MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    } catch (_: Exception) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    /** Включён ли общий переключатель PIN (по умолчанию выключен). */
    fun isPinEnabled(): Boolean = prefs.getBoolean(KEY_PIN_ENABLED, false)

    private companion object {
        const val PREF_NAME = "wlock_parent_app_lock"
        const val KEY_PIN_ENABLED = "pin_enabled"
    }
}
