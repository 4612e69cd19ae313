/*
 * Checks whether an app zip has a valid signature that chains to the marketplace root certificate
 * bundled on the classpath. The certificate is loaded lazily on the first check. The verification
 * result becomes a boolean, and any exception is logged and treated as unsigned.
 */
package jetbrains.youtrack.scripts.marketplace

import java.io.File
import java.security.cert.X509Certificate
import mu.KLogging
import org.jetbrains.zip.signer.signer.CertificateUtils
import org.jetbrains.zip.signer.verifier.SuccessfulVerificationResult
import org.jetbrains.zip.signer.verifier.ZipVerifier
import org.springframework.stereotype.Component

@Component
class AppPackageVerifier {
    companion object: KLogging() {
        private const val CERT_PATH = "jetbrains/youtrack/scripts/marketplace/jetbrains-ca.crt"
    }

    private val marketplaceRootCertificate: X509Certificate by lazy {
        // If the resource is missing, the !! throws inside the lazy initializer, and the catch in
        // isSignedByMarketplace turns that into false.
        val certificate = javaClass.classLoader.getResource(CERT_PATH)!!.readText()
        // Only the first certificate in the resource is used.
        CertificateUtils.loadCertificates(certificate)[0] as X509Certificate
    }

    fun isSignedByMarketplace(appPackage: File): Boolean {
        return try {
            (ZipVerifier.verify(appPackage) as? SuccessfulVerificationResult)?.isSignedBy(marketplaceRootCertificate) ?: false
        } catch (e: Exception) {
            logger.warn(e) { "Unable to verify JB marketplace signature for app zip: ${e.message}" }
            false
        }
    }
}
