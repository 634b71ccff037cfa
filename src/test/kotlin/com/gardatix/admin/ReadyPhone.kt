/*
 * Shared setup for the admin tests. It gives access to the application context, installs fake apps
 * and makes the app device owner through launcher test helpers. It can also put a device into the
 * state that Activate needs, with a freshly generated PGP public key.
 */
package com.gardatix.admin

import android.Manifest
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.gardatix.codes.CodeManager
import com.gardatix.config.ConfigStore
import com.gardatix.launcher.installApp
import com.gardatix.launcher.makeOwner
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.SecureRandom
import java.util.Date
import org.bouncycastle.bcpg.ArmoredOutputStream
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair
import org.robolectric.Shadows.shadowOf

/** The device as the admin tests need it: installed apps, and every activation check met. */
object ReadyPhone {
    /**
     * A getter, so each access reads the application of the test currently running.
     */
    val app: Application get() = ApplicationProvider.getApplicationContext()

    fun install(pkg: String, label: String) = installApp(app, pkg, label)

    fun owner() = makeOwner(app)

    /** An armored RSA public key that Pgp accepts. */
    fun publicKey(): String {
        val gen = RSAKeyPairGenerator().apply {
            // Generates a fresh 1024-bit RSA pair on every call, with public exponent 65537 and
            // prime certainty 12.
            init(RSAKeyGenerationParameters(BigInteger.valueOf(65537), SecureRandom(), 1024, 12))
        }
        // Wraps the pair as an RSA_GENERAL PGP key created now and keeps only the public key.
        val key = BcPGPKeyPair(PublicKeyAlgorithmTags.RSA_GENERAL, gen.generateKeyPair(), Date()).publicKey
        val out = ByteArrayOutputStream()
        ArmoredOutputStream(out).use { key.encode(it) }
        // Armored output is plain ASCII, so it decodes as US-ASCII.
        return out.toString("US-ASCII")
    }

    /** Device owner, SEND_SMS, keyholder phone and key, master code: nothing blocks activation. */
    fun allChecksMet() {
        owner()
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        val key = publicKey()
        // Stores the keyholder phone number and the new key together in one config update.
        ConfigStore.update(app, "test") { it.copy(codes = it.codes.copy(recipientPhone = "+15551234567", pgpPublicKey = key)) }
        // Sets a new random master code whose value is not kept, so the tests cannot type it back.
        CodeManager.setMasterCode(app, CodeManager.newMasterCode())
    }
}
