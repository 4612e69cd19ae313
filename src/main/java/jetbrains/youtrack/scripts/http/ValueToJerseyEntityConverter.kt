/*
 * Jersey-specific converter in which strings and input streams pass through unchanged as entities.
 * Multipart parts become Jersey BodyParts, which are added to a single MultiPart in the order they
 * are received.
 */
package jetbrains.youtrack.scripts.http

import java.io.InputStream
import java.io.StringReader
import java.nio.charset.Charset
import javax.ws.rs.core.MediaType
import org.apache.commons.io.input.ReaderInputStream
import org.glassfish.jersey.media.multipart.BodyPart
import org.glassfish.jersey.media.multipart.MultiPart

class ValueToJerseyEntityConverter(val charset: Charset) : ValueToEntityConverter<Any, BodyPart>() {
  override fun handleSimpleValue(string: String): Any {
    return string
  }

  override fun handleInputStreamValue(inputStream: InputStream): Any {
    return inputStream
  }

  override fun handleMultiPartValue(parts: Iterable<Pair<BodyPart, String>>): Any {
    // Parts keep the order of the source "parts" array.
    return MultiPart().also { multiPart -> parts.forEach { multiPart.bodyPart(it.first) } }
  }

  override fun handleArrayValue(pairsIterable: Iterable<Pair<String, String>>): Any {
    TODO("Not yet implemented")
  }

  override fun handlePart(fileName: String, contentLength: Long, content: InputStream, contentTypeName: String?) =
    BodyPart(contentType(contentTypeName) ?: MediaType.APPLICATION_OCTET_STREAM_TYPE).apply { setEntity(content) }

  override fun handlePart(string: String, contentTypeName: String?) =
    BodyPart(contentType(contentTypeName) ?: MediaType.APPLICATION_OCTET_STREAM_TYPE).apply {
      setEntity(
        ReaderInputStream(
          StringReader(string)
        )
      )
    }

  /**
   * A null name yields null, so callers fall back to octet-stream; a malformed name makes
   * MediaType.valueOf throw IllegalArgumentException.
   */
  private fun contentType(contentTypeName: String?) = contentTypeName?.let { MediaType.valueOf(it) }
}
