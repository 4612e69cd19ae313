// Stand-in for the host server's key storage (jetbrains.youtrack.core.ssl): client keys kept in the store as
// PKCS12 key stores, and the SSL context that presents such a key (the JDK's trusted certificates otherwise).
package jetbrains.youtrack.core.ssl

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import java.io.InputStream
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** A named PKCS12 key store with its password. */
class XdKeyStorage(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdKeyStorage>("KeyStorage", TransientStoreContainer) {
        private const val DATA = "data"

        fun findKeyByNameOrNull(name: String): XdKeyStorage? = XdKeyStorage.filter { it.name eq name }.firstOrNull()
    }

    var name: String by xdRequiredStringProp(unique = true)

    var password: String? by xdStringProp()

    /** The PKCS12 content of the key store. */
    var data: InputStream?
        get() = entity.getBlob(DATA)
        set(value) {
            if (value == null) entity.deleteBlob(DATA) else entity.setBlob(DATA, value)
        }
}

/** An SSL context that presents the key of [entry] to the servers, or the default one when [entry] is null. */
fun createSSLContext(entry: XdKeyStorage?): SSLContext {
    if (entry == null) return SSLContext.getDefault()
    val password = entry.password.orEmpty().toCharArray()
    val keyStore = KeyStore.getInstance("PKCS12").apply {
        (entry.data ?: throw IllegalStateException("The key storage ${entry.name} is empty")).use { load(it, password) }
    }
    val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }.keyManagers
    return SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
}
