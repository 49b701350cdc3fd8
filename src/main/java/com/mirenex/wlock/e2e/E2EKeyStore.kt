/*
 * Keeps a device's X25519 key material and pairing code in one preference file, wlock_e2e_keys,
 * opened through EncryptedSharedPreferences with an AES-256-GCM master key, or through plain
 * private SharedPreferences if that setup throws. Every store access goes through prefs, which
 * rebuilds the master key and preferences on each call, so no handle is cached. Keys are kept as
 * Base64 strings. Loaders return null unless both halves exist and decode to the X25519 sizes, and
 * savers reject wrong sizes before writing. Per-device seeds sit under names derived from a
 * SHA-256 hash of the device id, and loadParentParanoidSeedBytes prefers them over the identity
 * key.
 */
package com.mirenex.wlock.e2e

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.goterl.lazysodium.interfaces.DiffieHellman
import java.security.MessageDigest

/**
 * Хранилище ключей E2E-шифрования на устройстве.
 *
 * Хранит:
 *  - X25519 приватный ключ устройства (KEY_IDENTITY_PRIV_B64)
 *  - X25519 публичный ключ устройства (KEY_IDENTITY_PUB_B64)
 *  - Код сопряжения (KEY_PAIRING_SECRET)
 *
 * Используется EncryptedSharedPreferences (AES-256-GCM); при ошибке — обычные SharedPreferences.
 */
object E2EKeyStore {

    /**
     * Renaming any of these entry names would leave values already written on devices unreachable.
     */
    private const val PREF_NAME = "wlock_e2e_keys"
    private const val KEY_IDENTITY_PRIV_B64 = "identity_priv_b64"
    private const val KEY_IDENTITY_PUB_B64 = "identity_pub_b64"
    private const val KEY_PAIRING_SECRET = "pairing_secret"

    /** Key prefix for per-device paranoid seeds (32B), keyed by SHA-256 of deviceId. */
    private const val PARENT_PARANOID_PREFIX = "paranoid_parent_dev_"

    /**
     * Hex-encodes the SHA-256 digest of the UTF-8 device id, two lowercase characters per byte, so
     * any id becomes a fixed 64-character suffix for an entry name.
     */
    private fun parentParanoidKeySuffix(deviceId: String): String {
        val d = MessageDigest.getInstance("SHA-256").digest(deviceId.toByteArray(Charsets.UTF_8))
        return d.joinToString("") { "%02x".format(it) }
    }

    /**
     * Presence of this private entry is the only thing hasParanoidParentDeviceSeed checks.
     */
    private fun parentParanoidPrivKey(deviceId: String): String =
        "${PARENT_PARANOID_PREFIX}${parentParanoidKeySuffix(deviceId)}_priv"

    private fun parentParanoidPubKey(deviceId: String): String =
        "${PARENT_PARANOID_PREFIX}${parentParanoidKeySuffix(deviceId)}_pub"

    /**
     * Blank ids count as absent. True does not promise that the seed decodes or that the public
     * half is stored.
     */
    fun hasParanoidParentDeviceSeed(context: Context, deviceId: String): Boolean {
        if (deviceId.isBlank()) return false
        return prefs(context).contains(parentParanoidPrivKey(deviceId))
    }

    /**
     * Unlike the readers, which treat a blank id as absent, this throws on one.
     */
    fun saveParanoidParentDeviceSeed(context: Context, deviceId: String, pub: ByteArray, priv: ByteArray) {
        if (deviceId.isBlank()) {
            throw IllegalArgumentException("deviceId must not be blank")
        }
        // The size checks run before anything is written, so a wrong-sized key never leaves a
        // half-written pair.
        require(pub.size == DiffieHellman.SCALARMULT_BYTES) { "pub must be 32 bytes" }
        require(priv.size == DiffieHellman.SCALARMULT_SCALARBYTES) { "priv must be 32 bytes" }
        prefs(context).edit()
            .putString(parentParanoidPubKey(deviceId), Base64.encodeToString(pub, Base64.NO_WRAP))
            .putString(parentParanoidPrivKey(deviceId), Base64.encodeToString(priv, Base64.NO_WRAP))
            .apply()
    }

    /**
     * Returns (pub, priv), public half first. It returns null for a blank id, a missing half,
     * undecodable Base64 or a wrong decoded length.
     */
    fun loadParanoidParentDeviceSeed(context: Context, deviceId: String): Pair<ByteArray, ByteArray>? {
        if (deviceId.isBlank()) return null
        val p = prefs(context)
        val privB64 = p.getString(parentParanoidPrivKey(deviceId), null) ?: return null
        val pubB64 = p.getString(parentParanoidPubKey(deviceId), null) ?: return null
        return try {
            val priv = Base64.decode(privB64, Base64.DEFAULT)
            val pub = Base64.decode(pubB64, Base64.DEFAULT)
            // For example, a private value that decodes to 31 bytes yields null rather than a
            // short key.
            if (priv.size != DiffieHellman.SCALARMULT_SCALARBYTES || pub.size != DiffieHellman.SCALARMULT_BYTES) null else Pair(pub, priv)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Failures are swallowed, and a blank id does nothing.
     */
    fun clearParanoidParentDeviceSeed(context: Context, deviceId: String) {
        if (deviceId.isBlank()) return
        try {
            prefs(context).edit()
                .remove(parentParanoidPubKey(deviceId))
                .remove(parentParanoidPrivKey(deviceId))
                .apply()
        } catch (_: Exception) {
        }
    }

    /** Per-device paranoid seed if present; otherwise the identity private key. */
    fun loadParentParanoidSeedBytes(context: Context, deviceId: String): ByteArray? {
        if (deviceId.isBlank()) return null
        // With a stored seed for this device, its private half is returned. Otherwise the identity
        // private key is returned, or null if there is no identity either.
        loadParanoidParentDeviceSeed(context, deviceId)?.let { return it.second }
        return loadIdentity(context)?.second
    }

    /**
     * Entry names are encrypted with AES-256-SIV, which is deterministic so lookups by name still
     * work, and values are encrypted with AES-256-GCM.
     */
    private fun prefs(context: Context): SharedPreferences = try {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            PREF_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    } catch (_: Exception) {
        // In this fallback, values are stored as plain Base64 text, and entries written earlier by
        // the encrypted wrapper are not found under their plain names.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    /** Проверяет, сгенерированы ли уже ключи E2E на этом устройстве */
    fun hasIdentity(context: Context): Boolean {
        val p = prefs(context)
        // Both halves must be present. Decoding is not checked, so loadIdentity can still return
        // null when this is true.
        return p.contains(KEY_IDENTITY_PRIV_B64) && p.contains(KEY_IDENTITY_PUB_B64)
    }

    /** Загружает (pub, priv) из хранилища. Возвращает null если ключи не найдены */
    fun loadIdentity(context: Context): Pair<ByteArray, ByteArray>? {
        val p = prefs(context)
        val privB64 = p.getString(KEY_IDENTITY_PRIV_B64, null) ?: return null
        val pubB64 = p.getString(KEY_IDENTITY_PUB_B64, null) ?: return null
        return try {
            val priv = Base64.decode(privB64, Base64.DEFAULT)
            val pub = Base64.decode(pubB64, Base64.DEFAULT)
            if (priv.size != DiffieHellman.SCALARMULT_SCALARBYTES || pub.size != DiffieHellman.SCALARMULT_BYTES) null else Pair(pub, priv)
        } catch (_: Exception) {
            null
        }
    }

    /** Сохраняет пару ключей на диск */
    fun saveIdentity(context: Context, pub: ByteArray, priv: ByteArray) {
        // Wrong sizes throw IllegalArgumentException here, outside the try block, so they are not
        // rewrapped as IllegalStateException.
        require(pub.size == DiffieHellman.SCALARMULT_BYTES) { "pub must be 32 bytes" }
        require(priv.size == DiffieHellman.SCALARMULT_SCALARBYTES) { "priv must be 32 bytes" }
        try {
            prefs(context).edit()
                .putString(KEY_IDENTITY_PUB_B64, Base64.encodeToString(pub, Base64.NO_WRAP))
                .putString(KEY_IDENTITY_PRIV_B64, Base64.encodeToString(priv, Base64.NO_WRAP))
                .apply()
            // Sets the e2e_setup_complete flag in the separate wlock_prefs file. The two
            // asynchronous apply calls are not atomic together.
            context.getSharedPreferences("wlock_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("e2e_setup_complete", true).apply()
        } catch (e: Exception) {
            // Any storage failure surfaces as IllegalStateException, with the original exception
            // kept as the cause.
            throw IllegalStateException("Не удалось сохранить E2E-ключи на устройстве: ${e.message}", e)
        }
    }

    /**
     * Removes only the identity pair. Per-device seeds, the pairing code and the
     * e2e_setup_complete flag stay, and errors are ignored.
     */
    fun clearIdentity(context: Context) {
        try {
            prefs(context).edit()
                .remove(KEY_IDENTITY_PUB_B64)
                .remove(KEY_IDENTITY_PRIV_B64)
                .apply()
        } catch (_: Exception) {
        }
    }

    /** Возвращает сохранённый код сопряжения или null */
    fun loadPairingSecret(context: Context): String? =
        prefs(context).getString(KEY_PAIRING_SECRET, null)

    /** Сохраняет код сопряжения */
    fun savePairingSecret(context: Context, secret: String) {
        // Unlike clearIdentity, a failure here is rethrown as IllegalStateException.
        try {
            prefs(context).edit().putString(KEY_PAIRING_SECRET, secret).apply()
        } catch (e: Exception) {
            throw IllegalStateException("Не удалось сохранить код сопряжения: ${e.message}", e)
        }
    }

}
