package com.gardatix.codes

import android.os.Binder
import android.os.IBinder
import com.android.internal.telephony.ISms
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import java.util.Date
import org.bouncycastle.bcpg.ArmoredOutputStream
import org.bouncycastle.bcpg.HashAlgorithmTags
import org.bouncycastle.bcpg.PublicKeyPacket
import org.bouncycastle.bcpg.sig.KeyFlags
import org.bouncycastle.openpgp.PGPEncryptedDataList
import org.bouncycastle.openpgp.PGPKeyPair
import org.bouncycastle.openpgp.PGPKeyRingGenerator
import org.bouncycastle.openpgp.PGPLiteralData
import org.bouncycastle.openpgp.PGPPublicKey
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.PGPSecretKeyRing
import org.bouncycastle.openpgp.PGPSignature
import org.bouncycastle.openpgp.PGPSignatureGenerator
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator
import org.bouncycastle.openpgp.PGPUtil
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPairGeneratorProvider
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory
import org.robolectric.shadows.ShadowServiceManager

/** Keyholder key pairs made with Bouncy Castle: Ed25519 primary, X25519 encryption subkeys. */
class TestKey(val pub: PGPPublicKeyRing, val sec: PGPSecretKeyRing) {
    /**
     * The ArmoredOutputStream is closed by `use` before `toString`, so the armor footer is already
     * in the buffer when the text is taken.
     */
    val armored: String get() = ByteArrayOutputStream().also { b -> ArmoredOutputStream(b).use { pub.encode(it) } }.toString()

    /**
     * Only the first entry of the message's first object is read, and that object must be an
     * encrypted data list; any other packet fails with a ClassCastException.
     */
    private fun data(message: String) = (BcPGPObjectFactory(PGPUtil.getDecoderStream(message.byteInputStream()))
        .nextObject() as PGPEncryptedDataList)[0] as PGPPublicKeyEncryptedData

    /**
     * Reports the key ID that the first encrypted session key names, so callers can tell which
     * subkey a message was encrypted to.
     */
    fun recipient(message: String): Long = data(message).keyID

    fun decrypt(message: String): String {
        val data = data(message)
        // A null passphrase works because `make` passes no key encryptor, so the secret keys are
        // stored unprotected; an ID absent from the secret ring makes `getSecretKey` return null
        // and this line throw.
        val key = sec.getSecretKey(data.keyID).extractPrivateKey(null)
        // Takes the first decrypted object as literal data, so a compressed or signed payload
        // would fail the cast.
        val lit = BcPGPObjectFactory(data.getDataStream(BcPublicKeyDataDecryptorFactory(key))).nextObject() as PGPLiteralData
        // The integrity check runs only after the whole stream has been read, because it covers
        // all the data; a failed check throws IllegalStateException instead of returning the text.
        return lit.inputStream.readBytes().decodeToString().also { check(data.verify()) }
    }

    /**
     * Self-signs a KEY_REVOCATION certification over the primary with the primary's own private
     * key, and puts the revoked primary back into a copy of the public ring. The secret ring is
     * shared unchanged and the receiver is not modified.
     */
    fun revoked(): TestKey {
        val primary = pub.publicKey
        val gen = PGPSignatureGenerator(BcPGPContentSignerBuilder(primary.algorithm, HashAlgorithmTags.SHA256), primary)
        gen.init(PGPSignature.KEY_REVOCATION, sec.secretKey.extractPrivateKey(null))
        val rev = PGPPublicKey.addCertification(primary, gen.generateCertification(primary))
        return TestKey(PGPPublicKeyRing.insertPublicKey(pub, rev), sec)
    }

    companion object {
        /**
         * Each call makes a new version-4 generator stamped with the current time, so keys from
         * separate calls have their own creation times.
         */
        private fun gen() = BcPGPKeyPairGeneratorProvider().get(PublicKeyPacket.VERSION_4, Date())
        fun rsa(): PGPKeyPair = gen().generateRsaKeyPair(2048)

        /**
         * The expiry is a number of seconds after key creation; zero or a negative value leaves
         * the key without an expiry.
         */
        private fun packets(flags: Int, expiresSec: Long) = PGPSignatureSubpacketGenerator().apply {
            setKeyFlags(false, flags)
            if (expiresSec > 0) setKeyExpirationTime(false, expiresSec)
        }.generate()

        /** One encryption subkey per entry of [subkeyExpiry] (seconds, 0 = none). */
        fun make(
            user: String = "Keyholder <keyholder@example.org>",
            expiresSec: Long = 0,
            subkeyExpiry: List<Long> = listOf(0),
            primary: PGPKeyPair = gen().generateLegacyEd25519KeyPair(),
        ): TestKey {
            // The SHA-1 calculator is the secret-key checksum, while self-signatures use SHA-256;
            // the final null key encryptor leaves the secret keys unprotected, which `decrypt` and
            // `revoked` rely on.
            val g = PGPKeyRingGenerator(
                PGPSignature.POSITIVE_CERTIFICATION, primary, user,
                BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1),
                packets(KeyFlags.CERTIFY_OTHER or KeyFlags.SIGN_DATA, expiresSec), null,
                BcPGPContentSignerBuilder(primary.publicKey.algorithm, HashAlgorithmTags.SHA256), null,
            )
            // An empty list yields a key with no encryption subkey, and each further entry adds
            // another X25519 subkey with its own expiry.
            subkeyExpiry.forEach {
                g.addSubKey(gen().generateLegacyX25519KeyPair(), packets(KeyFlags.ENCRYPT_COMMS or KeyFlags.ENCRYPT_STORAGE, it), null)
            }
            return TestKey(g.generatePublicKeyRing(), g.generateSecretKeyRing())
        }
    }
}

/** Robolectric has no "isms" service, so SmsManager.divideMessage throws "Sms is not supported". */
fun installSmsService() {
    val binder = Binder()
    // Answers every ISms method by its return type alone: the shared binder for IBinder, 1 for
    // int, false for boolean and null for everything else, so no call throws for lack of an
    // implementation.
    val sms = Proxy.newProxyInstance(ISms::class.java.classLoader, arrayOf(ISms::class.java)) { _, m, _ ->
        when (m.returnType) { IBinder::class.java -> binder; Int::class.javaPrimitiveType -> 1; Boolean::class.javaPrimitiveType -> false; else -> null }
    } as ISms
    // Registers the proxy under the "isms" name, so later lookups of that service receive it.
    ShadowServiceManager.addBinderService("isms", ISms::class.java, sms)
}
