package jetbrains.youtrack.scripts.loader

import java.io.ByteArrayInputStream
import java.io.InputStream

import kotlin.text.Charsets

class InMemoryPackageEntry(
        name: String,
        override val updated: Long,
        override val bodyAsString: String) : PackageEntry(name) {

    override fun getBody(): InputStream {
        return ByteArrayInputStream(bodyAsString.toByteArray(Charsets.UTF_8))
    }
}
