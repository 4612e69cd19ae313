// Stand-in for the maker's zip-signature library (org.jetbrains.zip.signer.verifier). The stand-in verifies nothing:
// every zip counts as unsigned, so no package counts as signed by the marketplace.
package org.jetbrains.zip.signer.verifier

import java.io.File
import java.security.cert.Certificate

sealed class ZipVerificationResult

/** A zip whose signature was checked; never given out by this stand-in. */
class SuccessfulVerificationResult(val certificates: List<Certificate>) : ZipVerificationResult() {
    fun isSignedBy(certificate: Certificate): Boolean = certificates.any { it == certificate }
}

object MissingSignatureResult : ZipVerificationResult()

object ZipVerifier {
    @JvmStatic
    fun verify(@Suppress("UNUSED_PARAMETER") file: File): ZipVerificationResult = MissingSignatureResult
}
