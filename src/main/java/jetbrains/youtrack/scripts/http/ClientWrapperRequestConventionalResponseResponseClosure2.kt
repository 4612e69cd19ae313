package jetbrains.youtrack.scripts.http

import java.nio.charset.StandardCharsets
import jetbrains.youtrack.scripts.sandbox.Utils

// Reads the buffered entity body as a string, resetting the stream so it can be read again
internal class ClientWrapperRequestConventionalResponseResponseClosure2 (private val owner: ClientWrapper.Request.ConventionalResponse): () -> String? {
  override fun invoke(): String? {
    // A missing entity yields null rather than an empty string.
    return owner.entity?.run {
      // The largest mark limit lets reset rewind however long the body is.
      content.mark(Int.MAX_VALUE)
      // Uses UTF-8 when there is no content type or no charset parameter.
      val result = Utils.readString(content, contentType?.elements?.firstOrNull()?.getParameterByName("charset")?.value ?: StandardCharsets.UTF_8.name())
      content.reset()
      result
    }
  }
}
