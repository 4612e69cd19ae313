// Stand-in for the maker's zip-signature library (org.jetbrains.zip.signer.signer.CertificateUtils): reads X.509
// certificates from PEM text.
package org.jetbrains.zip.signer.signer

import java.security.cert.Certificate
import java.security.cert.CertificateFactory

object CertificateUtils {
    @JvmStatic
    fun loadCertificates(pem: String): List<Certificate> =
        CertificateFactory.getInstance("X.509").generateCertificates(pem.byteInputStream()).toList()
}
