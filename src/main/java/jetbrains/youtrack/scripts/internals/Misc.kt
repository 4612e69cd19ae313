/*
 * Buffers a stream in memory up to the context's network limit and fails if more data remains; the
 * source is closed in every case.
 */
package jetbrains.youtrack.scripts.internals

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import jetbrains.youtrack.scripts.model.AbstractScriptingContext
import org.apache.commons.io.IOUtils
import org.apache.commons.io.input.BoundedInputStream

fun bufferStream(inputStream: InputStream, scriptingContext: AbstractScriptingContext): InputStream {
    try {
        val stream = ByteArrayOutputStream()
        val maxStreamSize = scriptingContext.maxNetworkBufferSize
        IOUtils.copy(BoundedInputStream(inputStream, maxStreamSize.toLong()), stream)
        // The bounded copy stops silently at the limit, so one more read detects leftover data:
        // with a limit of 10, an 11-byte source fails here while a 10-byte one passes.
        if (inputStream.read() != -1) {
            throw IOException(scriptingContext.networkBufferExceededMessage)
        }
        return ByteArrayInputStream(stream.toByteArray())
    } finally {
        inputStream.close()
    }
}
