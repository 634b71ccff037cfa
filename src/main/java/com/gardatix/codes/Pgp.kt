/*
 * Parses one OpenPGP public key, given armored or binary, checks that it is not revoked or
 * expired, and then either summarises it for display or encrypts UTF-8 text to it. Both describe
 * and encrypt call parse first, which accepts exactly one key ring. They then call encryptionKey,
 * which picks a usable key from that ring with the help of canEncrypt and expiry. Every rejection
 * surfaces as IllegalArgumentException with a readable reason. encrypt builds the literal packet
 * in memory, then encrypts those bytes with AES-256 and an integrity packet into armored text, and
 * no state is kept between calls.
 */
package com.gardatix.codes

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.Date
import org.bouncycastle.bcpg.ArmoredOutputStream
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags
import org.bouncycastle.bcpg.sig.KeyFlags
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator
import org.bouncycastle.openpgp.PGPLiteralData
import org.bouncycastle.openpgp.PGPLiteralDataGenerator
import org.bouncycastle.openpgp.PGPPublicKey
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection
import org.bouncycastle.openpgp.PGPUtil
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator

/**
 * OpenPGP key inspection + message encryption (Bouncy Castle).
 *
 * Only public keys are handled here: messages are encrypted to the given PUBLIC key.
 */
object Pgp {

    /** Human-meaningful facts about a public key. */
    data class KeyInfo(
        val fingerprint: String,       // grouped in 4s for reading aloud / comparing
        val userIds: List<String>,     // from the key itself — may or may not match who you think it is
        val encryptionAlgorithm: String,
        val created: Date,
        val expires: Date?,            // null = no expiry
    )

    /** Inspect a public key. Throws IllegalArgumentException with a user-facing reason. */
    fun describe(armored: String, now: Date = Date()): KeyInfo {
        /**
         * parse throws on blank, unreadable or multi-key input, so by this point the list holds
         * exactly one ring and first() cannot fail.
         */
        val rings = parse(armored)
        val primary = rings.first().publicKey
        /**
         * Only the algorithm and strength are shown, but calling it here makes describe reject a
         * revoked, expired or non-encrypting key with the same reasons encrypt would.
         */
        val enc = encryptionKey(rings, now)
        /**
         * Fingerprint bytes become uppercase two-digit hex, then groups of four; for example,
         * bytes 0x0A 0xBC 0x12 give "0ABC12", shown as "0ABC 12".
         */
        return KeyInfo(
            fingerprint = primary.fingerprint
                .joinToString("") { "%02X".format(it) }
                .chunked(4).joinToString(" "),
            userIds = primary.userIDs.asSequence().toList(),
            encryptionAlgorithm = "${algorithmName(enc.algorithm)} ${enc.bitStrength}",
            created = primary.creationTime,
            expires = expiry(primary),
        )
    }

    /**
     * Encrypt [plaintext] to the key's encryption subkey as a compact ASCII-armored
     * OpenPGP message. Uses AES-256 + SEIPD v1 (MDC), the OpenPGP standard.
     */
    fun encrypt(armoredKey: String, plaintext: String, now: Date = Date()): String {
        // The same checks as describe run here, so an unusable key throws before any output is
        // written.
        val rings = parse(armoredKey)
        val sub = encryptionKey(rings, now)

        // 1. Literal data packet (the message itself).
        val raw = plaintext.toByteArray(Charsets.UTF_8)
        // The literal packet is built completely first, so its exact byte length is known for
        // enc.open below; it carries an empty file name and now as its time.
        val literal = ByteArrayOutputStream()
        PGPLiteralDataGenerator().open(
            literal, PGPLiteralData.UTF8, "", raw.size.toLong(), now
        ).use { it.write(raw) }

        // 2. Encrypt it to the public encryption subkey.
        val cipherText = ByteArrayOutputStream()
        // clearHeaders leaves only the armored body with no header lines; the use block closes the
        // armor, writing its trailer, before cipherText is read.
        ArmoredOutputStream.builder().clearHeaders().build(cipherText).use { armor ->
            val enc = PGPEncryptedDataGenerator(
                BcPGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256)
                    .setWithIntegrityPacket(true)
                    .setSecureRandom(SecureRandom())
            )
            // A fresh session key is wrapped to sub only, so only the holder of that key's secret
            // part can read the message.
            enc.addMethod(BcPublicKeyKeyEncryptionMethodGenerator(sub).setSecureRandom(SecureRandom()))
            // Closing the inner stream finishes the encrypted packet and its integrity check
            // before the outer armor stream closes.
            enc.open(armor, literal.size().toLong()).use { it.write(literal.toByteArray()) }
        }
        // Armored output is ASCII; trim drops the trailing line break.
        return cipherText.toString(Charsets.US_ASCII.name()).trim()
    }

    // -----------------------------------------------------------------

    private fun parse(armored: String): List<PGPPublicKeyRing> {
        // Blank input is caught up front, so the user sees "No public key" rather than a parser
        // error.
        require(armored.isNotBlank()) { "No public key" }
        val rings = try {
            PGPPublicKeyRingCollection(
                PGPUtil.getDecoderStream(ByteArrayInputStream(armored.trim().toByteArray(Charsets.UTF_8))),
                BcKeyFingerprintCalculator(),
            ).keyRings.asSequence().toList()
        } catch (e: Exception) {
            // Any parsing failure is rethrown as IllegalArgumentException, so callers need to
            // catch only that one type.
            throw IllegalArgumentException("Not an OpenPGP public key (${e.message})", e)
        }
        // Input that decodes without error but holds no key ring ends here.
        require(rings.isNotEmpty()) { "No public key found" }
        // Exactly one OpenPGP transferable public key is accepted; reject rather than
        // guess which one to use. The decoder reads only the first armored block, so further
        // blocks pasted after it are counted from their headers.
        val blocks = Regex("-----BEGIN PGP PUBLIC KEY BLOCK-----").findAll(armored).count()
        require(rings.size == 1 && blocks <= 1) {
            "Expected one public key, found ${maxOf(rings.size, blocks)}"
        }
        return rings
    }

    /** Pick the best *usable* encryption subkey: unexpired, flagged for encryption. */
    private fun encryptionKey(rings: List<PGPPublicKeyRing>, now: Date): PGPPublicKey {
        val ring = rings.single() // parse() guarantees exactly one transferable key.
        // Revocation or expiry of the primary key rejects the whole key, even when a subkey is
        // still valid. For example, a primary key with validSeconds 86400 expires one day after
        // creation, so two days after creation this throws "This key expired on …".
        require(!ring.publicKey.hasRevocation()) { "This key is revoked" }
        expiry(ring.publicKey)?.let {
            require(it.after(now)) { "This key expired on $it" }
        }

        // Every key in the ring, including the primary, stays only if canEncrypt passes, it has no
        // revocation, and its expiry is absent or after now.
        val candidates = ring.publicKeys.asSequence()
            .filter { canEncrypt(it) && !it.hasRevocation() }
            .filter { expiry(it)?.after(now) ?: true }
            .toList()

        // Prefer a dedicated encryption *subkey* over the master key.
        // The result is the first candidate in ring order, so with several valid subkeys the
        // earliest listed one wins.
        return candidates.firstOrNull { !it.isMasterKey } ?: candidates.firstOrNull()
            ?: throw IllegalArgumentException("This key has no valid encryption subkey")
    }

    private fun canEncrypt(k: PGPPublicKey): Boolean {
        // The algorithm must be able to encrypt at all; key flags, when present, narrow this
        // further.
        if (!k.isEncryptionKey) return false
        // If key-flags are present, at least one of them must permit encryption.
        val flags = k.signatures.asSequence()
            .map { it.hashedSubPackets?.keyFlags ?: 0 }
            .filter { it != 0 }
            .toList()
        // If the only flags found are signing flags, the result is false; if no signature carries
        // flags, the algorithm check alone decides and the result is true.
        return flags.isEmpty() ||
            flags.any { it and (KeyFlags.ENCRYPT_COMMS or KeyFlags.ENCRYPT_STORAGE) != 0 }
    }

    /**
     * validSeconds counts from creation time, and zero or less means no expiry. For example,
     * creation at 1,000,000 ms with 3600 seconds gives an expiry of 1,000,000 + 3,600,000 =
     * 4,600,000 ms.
     */
    private fun expiry(k: PGPPublicKey): Date? {
        val secs = k.validSeconds
        return if (secs <= 0) null else Date(k.creationTime.time + secs * 1000)
    }

    /**
     * Unknown tags fall back to their number, for example "algorithm 99".
     */
    private fun algorithmName(alg: Int): String = when (alg) {
        PublicKeyAlgorithmTags.RSA_ENCRYPT,
        PublicKeyAlgorithmTags.RSA_GENERAL -> "RSA"
        PublicKeyAlgorithmTags.ELGAMAL_ENCRYPT,
        PublicKeyAlgorithmTags.ELGAMAL_GENERAL -> "ElGamal"
        PublicKeyAlgorithmTags.ECDH -> "ECDH"
        PublicKeyAlgorithmTags.X25519 -> "X25519"
        PublicKeyAlgorithmTags.X448 -> "X448"
        else -> "algorithm $alg"
    }
}
