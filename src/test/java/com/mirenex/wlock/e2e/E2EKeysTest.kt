/*
 * Checks E2EKeyStore and ParanoidSeedMigrations with the X25519 vectors of RFC 7748. A legacy
 * plaintext seed in wlock_prefs becomes the stored identity only when none exists. A parent seed
 * saved for a device overrides the identity for that device. Malformed keys or device ids throw
 * IllegalArgumentException without storing anything.
 */
package com.mirenex.wlock.e2e

import android.content.Context
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class E2EKeysTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val plain = ctx.getSharedPreferences("wlock_prefs", Context.MODE_PRIVATE)
    /**
     * Turns each pair of hex digits into one byte, so the input must have an even length.
     */
    private fun hex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    // RFC 7748, 6.1: X25519 key pairs of Alice and Bob
    private val alicePriv = hex("77076d0a7318a57d3c16c17251b26645df4c2f87ebc0992ab177fba51db92c2a")
    private val alicePub = hex("8520f0098930a754748b7ddcb43ef75a0dbf3a0d26381af4eba4a98eaa9b4e6a")
    private val bobPriv = hex("5dab087e624a8a4b79e17f8b83800ee66f3bb1292618b6fd1c2f8b27ff88e0eb")
    private val bobPub = hex("de9edb7d7b7dc1b4d35b61c2ece435373f8343c85b78674dadfc7e146f882b4f")

    /**
     * Writes the legacy key, runs the cleanup and requires that the plaintext key be removed,
     * whether or not its seed was accepted.
     */
    private fun migrate(seed: String) {
        plain.edit().putString("e2e_paranoid_seed_b64", seed).commit()
        ParanoidSeedMigrations.cleanupLegacyPlaintextSeed(ctx)
        assertFalse(plain.contains("e2e_paranoid_seed_b64"))
    }

    @Test
    fun legacySeedBecomesIdentityAndDeviceSeedsOverrideIt() {
        migrate(Base64.encodeToString(alicePriv, Base64.DEFAULT))
        // Only the private key was migrated. The public key returned equals the RFC vector, so it
        // is derived from the seed.
        val (pub, priv) = E2EKeyStore.loadIdentity(ctx)!!
        assertArrayEquals(alicePub, pub)
        assertArrayEquals(alicePriv, priv)
        // A successful migration also sets e2e_setup_complete.
        assertTrue(plain.getBoolean("e2e_setup_complete", false))
        E2EKeyStore.saveParanoidParentDeviceSeed(ctx, "dev-1", bobPub, bobPriv)
        assertArrayEquals(bobPriv, E2EKeyStore.loadParentParanoidSeedBytes(ctx, "dev-1"))
        // A device with no seed of its own falls back to the identity's private key.
        assertArrayEquals(alicePriv, E2EKeyStore.loadParentParanoidSeedBytes(ctx, "dev-2"))
    }

    @Test
    fun migrationNeverOverwritesAndDropsBadSeeds() {
        // A 16-byte seed and an unparseable string are both removed without creating an identity.
        migrate(Base64.encodeToString(ByteArray(16) { 1 }, Base64.DEFAULT))
        migrate("@@not base64@@")
        assertFalse(E2EKeyStore.hasIdentity(ctx))
        E2EKeyStore.saveIdentity(ctx, alicePub, alicePriv)
        // An existing identity is kept. A later legacy seed does not replace it.
        migrate(Base64.encodeToString(bobPriv, Base64.DEFAULT))
        assertArrayEquals(alicePriv, E2EKeyStore.loadIdentity(ctx)!!.second)
    }

    @Test
    fun deviceSeedsAreKeyedPerDeviceAndChecked() {
        E2EKeyStore.saveParanoidParentDeviceSeed(ctx, "dev-1", bobPub, bobPriv)
        E2EKeyStore.saveParanoidParentDeviceSeed(ctx, "dev-2", alicePub, alicePriv)
        E2EKeyStore.clearParanoidParentDeviceSeed(ctx, "dev-1")
        assertFalse(E2EKeyStore.hasParanoidParentDeviceSeed(ctx, "dev-1"))
        assertNull(E2EKeyStore.loadParentParanoidSeedBytes(ctx, "dev-1"))
        assertTrue(E2EKeyStore.hasParanoidParentDeviceSeed(ctx, "dev-2"))
        // Each call must throw IllegalArgumentException: a blank device id, a 31-byte public key,
        // and a 33-byte private key. Any other outcome raises the AssertionError, which the catch
        // does not swallow.
        for (bad in listOf<() -> Unit>(
            { E2EKeyStore.saveParanoidParentDeviceSeed(ctx, " ", bobPub, bobPriv) },
            { E2EKeyStore.saveParanoidParentDeviceSeed(ctx, "dev-3", bobPub.copyOf(31), bobPriv) },
            { E2EKeyStore.saveIdentity(ctx, alicePub, alicePriv.copyOf(33)) },
        )) {
            try {
                bad(); throw AssertionError("accepted")
            } catch (_: IllegalArgumentException) {
            }
        }
        // The rejected saveIdentity left neither an identity nor the setup flag behind.
        assertFalse(E2EKeyStore.hasIdentity(ctx))
        assertFalse(plain.getBoolean("e2e_setup_complete", false))
    }
}
