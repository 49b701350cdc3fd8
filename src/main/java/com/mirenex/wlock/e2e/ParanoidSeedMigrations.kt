/*
 * Moves a legacy plaintext private key from the e2e_paranoid_seed_b64 entry in wlock_prefs into
 * E2EKeyStore as the identity, then deletes that entry. The seed is adopted only when no identity
 * exists yet and it decodes to the scalar size. Its public key is derived with libsodium.
 */
package com.mirenex.wlock.e2e

import android.content.Context
import android.util.Base64
import android.util.Log
import com.goterl.lazysodium.LazySodiumAndroid
import com.goterl.lazysodium.SodiumAndroid
import com.goterl.lazysodium.interfaces.DiffieHellman

/** One-time cleanup for the legacy plaintext paranoid seed in "wlock_prefs". */
object ParanoidSeedMigrations {
	private const val TAG = "ParanoidSeedMigrations"

	fun cleanupLegacyPlaintextSeed(context: Context) {
		try {
			val plain = context.getSharedPreferences("wlock_prefs", Context.MODE_PRIVATE)
			if (!plain.contains("e2e_paranoid_seed_b64")) return
			// An existing identity wins, and the legacy seed is then dropped unread.
			if (!E2EKeyStore.hasIdentity(context)) {
				val b64 = plain.getString("e2e_paranoid_seed_b64", null)
				if (!b64.isNullOrBlank()) {
					try {
						val priv = Base64.decode(b64, Base64.DEFAULT)
						if (priv.size == DiffieHellman.SCALARMULT_SCALARBYTES) {
							val lazySodium = LazySodiumAndroid(SodiumAndroid())
							val pub = ByteArray(DiffieHellman.SCALARMULT_BYTES)
							// Derives the public key by scalar multiplication with the X25519 base
							// point, which is why the legacy format needed only the private half.
							lazySodium.cryptoScalarMultBase(pub, priv)
							E2EKeyStore.saveIdentity(context, pub, priv)
							Log.i(TAG, "legacy plaintext seed migrated to encrypted store")
						}
					} catch (e: Exception) {
						Log.w(TAG, "migrate legacy seed failed: ${e.message}")
					}
				}
			}
			// Reached after a failed decode or save too, so a bad seed is deleted and not retried.
			plain.edit().remove("e2e_paranoid_seed_b64").apply()
			Log.i(TAG, "legacy plaintext seed pref removed")
		} catch (e: Exception) {
			// If an error skips the removal, the entry stays and a later call retries.
			Log.w(TAG, "cleanupLegacyPlaintextSeed failed: ${e.message}")
		}
	}
}
