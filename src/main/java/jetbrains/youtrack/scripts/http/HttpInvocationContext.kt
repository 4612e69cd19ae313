/*
 * Exposes one HTTP request to a plugin script, with the target entity, its project and the plugin
 * configuration given as wrapped entities. Scripts read headers, paths, parameters and the body
 * through the lazily built request wrapper. They set the status, headers and entity through
 * response wrappers, all writing to the one shared responseBuilder. The status is also kept in a
 * field, which is what getStatus reports.
 */
package jetbrains.youtrack.scripts.http

import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.util.Locale
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.core.Response
import jetbrains.exodus.database.TransientEntity
import jetbrains.youtrack.core.annotations.PluginSandbox
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.model.AbstractObjectAwareContext
import jetbrains.youtrack.scripts.sandbox.PersistentEvalParamsAdapter
import jetbrains.youtrack.scripts.sandbox.Utils
import jetbrains.youtrack.scripts.wrappers.PersistentEntityWrapper
import kotlinx.dnq.XdEntity
import org.graalvm.polyglot.Value

class HttpInvocationContext(val scope: HttpPluginInvocationScope = HttpPluginInvocationScope.GLOBAL,
                            invocationHandler: HttpInvocationHandlers,
                            val servletRequest: HttpServletRequest,
                            val responseBuilder: Response.ResponseBuilder, val target: XdEntity?,
                            val project: XdProject?) :
  AbstractObjectAwareContext(invocationHandler, PersistentEvalParamsAdapter(invocationHandler.xdPluginEntry.plugin.contextPluginConfiguration(project))){

  /**
   * Starts at 200 and changes only through ResponseWrapper.setStatus; addHeader and setEntity
   * leave it as it is.
   */
  private var responseStatus = 200

  @PluginSandbox
  val targetWrapper = target?.let { PersistentEntityWrapper.wrap(it, this) }

  /**
   * Left null when the project is the target itself, so the same entity is not wrapped twice.
   */
  @PluginSandbox
  val projectWrapper = project?.takeIf { it != target }?.let { PersistentEntityWrapper(this, it.entity as TransientEntity) }

  @PluginSandbox
  val request: InboundRequestWrapper by lazy { InboundRequestWrapper() }

  /**
   * Each read builds a new wrapper, but every one of them writes to the same responseBuilder and
   * status field.
   */
  @PluginSandbox
  val response: ResponseWrapper
    get() = ResponseWrapper()

  @PluginSandbox
  var path = ""

  @PluginSandbox
  override fun getAppConfiguration(): PersistentEntityWrapper = PersistentEntityWrapper.wrap(pluggableObject.xdPluginEntry.plugin.contextPluginConfiguration(project), this)

  inner class InboundRequestWrapper {

    @PluginSandbox
    val headers get() = servletRequest.headerNames.toList()
      .filterNot { SPECIAL_HEADERS_LOWER_CASED.contains(it.toLowerCase(Locale.ROOT)) }
      .flatMap { headerName -> servletRequest.getHeaders(headerName)?.toList()?.map { ClientWrapper.Header(headerName, it) } ?: emptyList() }

    @PluginSandbox
    fun getPath(): String {
      // Returns what follows the first occurrence of the main script's full name, or the whole
      // full path when that name does not occur in it.
      return getFullPath().substringAfter(mainScript.fullName.toString())
    }

    @PluginSandbox
    fun getFullPath() = "/" + servletRequest.requestURI.removePrefix(servletRequest.contextPath).removePrefix("/")

    @PluginSandbox
    fun getMethod(): String = servletRequest.method

    @PluginSandbox
    val request: String? by lazy {
      // Reads the body once and caches it, decoding it with the request's character encoding, or
      // UTF-8 when the request names none.
      requestAsStream?.let { stream ->
        stream.mark(Integer.MAX_VALUE)
        Utils.readString(stream, servletRequest.characterEncoding ?: StandardCharsets.UTF_8.name())
      }
    }

    @PluginSandbox
    val requestAsStream: InputStream?
      get() = servletRequest.inputStream

    @PluginSandbox
    fun getParameterNames(): List<String> = servletRequest.parameterMap.keys.toList()

    @PluginSandbox
    fun getParameter(name: String?): String? = servletRequest.parameterMap[name]?.firstOrNull()

    @PluginSandbox
    fun getParameters(name: String?): List<String> = servletRequest.parameterMap[name]?.toList() ?: emptyList()

  }

  inner class ResponseWrapper {
    @PluginSandbox
    fun addHeader(name: String?, value: String?) {
      responseBuilder.header(name, value)
    }

    @PluginSandbox
    fun getStatus(): Int = responseStatus

    @PluginSandbox
    fun setStatus(status: Int) {
      responseStatus = status
      responseBuilder.status(status)
    }

    @PluginSandbox
    fun setEntity(entity: Value) {
      val charset = StandardCharsets.UTF_8
      // The entity is converted as UTF-8 whatever encoding the request used.
      responseBuilder.entity(ValueToJerseyEntityConverter(charset).convertToEntity(entity));
    }
  }

  companion object {

    // request headers hidden from scripts, compared in lower case
    val SPECIAL_HEADERS_LOWER_CASED = setOf("authorization", "set-cookie", "cookie")

  }
}
