/*
 * Holds the sharer's TLS identity: create makes a P-256 key and a self-signed certificate, encode
 * and decode store them as two base64 lines, and sslContext serves them. Listeners pin the
 * fingerprint, so a decoded identity keeps the same fingerprint and is accepted again. A newly
 * created one is refused by listeners that pinned the old one.
 */
package galvinix.app.share

import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * The sharer's self-signed certificate and its key. Listeners know the sharer by the
 * [fingerprint] of this certificate, so it stays the same for as long as it is kept.
 */
class ShareIdentity private constructor(
    val certificate: X509Certificate,
    private val key: PrivateKey,
) {
    /** The certificate and the key, one base64 line each. */
    fun encode(): String =
        listOf(certificate.encoded, key.encoded).joinToString("\n") { Base64.getEncoder().encodeToString(it) }

    /** A TLS context that serves this certificate. */
    fun sslContext(): SSLContext {
        // The store exists only in memory to hand the key to KeyManagerFactory, and the same empty
        // password is used to put the key in and to read it out.
        val password = CharArray(0)
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry("share", key, password, arrayOf(certificate))
        }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        // Only key managers are set, because this context serves the certificate.
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }

    companion object {
        /** A new EC P-256 key and a certificate for it named [name], valid from [now] for 100 years. */
        fun create(name: String, now: Instant): ShareIdentity {
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
            val subject = X500Name("CN=$name")
            // Issuer and subject are the same name and the certificate is signed with its own key,
            // which makes it self-signed; the serial is a random non-negative 64-bit number.
            val holder = JcaX509v3CertificateBuilder(
                subject,
                BigInteger(64, SecureRandom()),
                Date.from(now),
                Date.from(now.plus(36_500, ChronoUnit.DAYS)),
                subject,
                pair.public,
            ).build(JcaContentSignerBuilder("SHA256withECDSA").build(pair.private))
            return ShareIdentity(JcaX509CertificateConverter().getCertificate(holder), pair.private)
        }

        /** Reads what [encode] wrote; throws when [text] is not that. */
        fun decode(text: String): ShareIdentity {
            // A line that is not base64 throws from the decoder, and any count other than two
            // lines throws here.
            val (cert, key) = text.trim().split("\n").map { Base64.getDecoder().decode(it.trim()) }
                .takeIf { it.size == 2 } ?: throw IllegalArgumentException("not a share identity")
            val certificate = CertificateFactory.getInstance("X.509").generateCertificate(cert.inputStream()) as X509Certificate
            // The key must be an EC key in PKCS#8, which is how encode writes a key made by
            // create.
            return ShareIdentity(certificate, KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(key)))
        }

        /** Lowercase hex SHA-256 of the [certificate]. */
        fun fingerprint(certificate: X509Certificate): String =
            MessageDigest.getInstance("SHA-256").digest(certificate.encoded).joinToString("") { "%02x".format(it) }
    }
}
