/*
 * Lets scripts build HTTP requests, send them through an Apache client, and read the results, with
 * credentials masked whenever headers are turned into text. `request` creates a `Request`, which
 * collects query parameters, headers and a payload. `go` then builds the Apache request,
 * optionally journals it with an MD5 of its body, executes it and returns a `ConventionalResponse`
 * or an `ExceptionResponse`. Each response journals itself with the same body hash as its request,
 * so the two entries can be matched. The journaling object comes from the scripting context when
 * the wrapper is created, and its port setting can redirect every URL to localhost.
 */
package jetbrains.youtrack.scripts.http

import java.io.BufferedInputStream
import java.io.InputStream
import java.net.URI
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.Locale

import jetbrains.youtrack.core.annotations.PluginSandbox
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder
import jetbrains.youtrack.scripts.restricted.HttpJournalAction
import jetbrains.youtrack.scripts.restricted.ScriptHttpJournaling
import jetbrains.youtrack.scripts.restricted.getDecodedUrl
import jetbrains.youtrack.scripts.sandbox.SecretAttributeValue
import jetbrains.youtrack.scripts.wrappers.InputStreamWrapper

import mu.KLogger
import mu.KLogging

import org.apache.commons.codec.digest.DigestUtils
import org.apache.http.HttpEntity
import org.apache.http.client.methods.CloseableHttpResponse
import org.apache.http.client.methods.HttpRequestBase
import org.apache.http.client.methods.HttpUriRequest
import org.apache.http.client.methods.RequestBuilder
import org.apache.http.entity.BufferedHttpEntity
import org.apache.http.impl.client.CloseableHttpClient
import org.graalvm.polyglot.Value

class ClientWrapper internal constructor(private val client: CloseableHttpClient) {
    /**
     * Captured once at construction, so every request from this wrapper journals through the same
     * object and follows the same port-redirect setting.
     */
    private val scriptJournaling: ScriptHttpJournaling = scriptingContextHolder.get().httpJournaling
    private val clientLogger: KLogger get() = logger


    @PluginSandbox
    fun request(type: String, url: String?, uri: String?) = Request(type, url, uri)

    /**
     * A null list means the body is journaled. Otherwise the body is skipped if any header is
     * Content-Disposition or no header looks like a JSON content type. For example, [Content-Type:
     * text/plain] skips the body, and an empty list also skips it because `none` is true on it.
     */
    private fun dontWriteBody(headers: List<Header>?): Boolean {
        if (headers == null) return false
        return headers.any { it.isContentDisposition() } || headers.none { it.potentiallyMeansJson() }
    }

    /**
     * A null list becomes an empty string; otherwise each header goes through `Header.toString`,
     * so the journal only sees masked credentials.
     */
    private fun List<Header>?.toLine(): String = this?.joinToString("\n") { it.toString() } ?: ""

    data class Header(@JvmField @PluginSandbox val name: String?, @JvmField @PluginSandbox val value: String?) {
        @PluginSandbox
        override fun toString(): String {
            // Set-Cookie keeps only the attributes after the first ';': "sid=abc; Path=/" becomes
            // "***; Path=/", and a value with no ';' becomes "***" entirely.
            return "$name:" + when (name) {
                "Authorization", "X-Redmine-API-Key", "X-BUGZILLA-API-KEY" -> "***"
                "Cookie" -> value?.split("; ")?.joinToString("; ", transform = ClientWrapperHeaderToStringValueStrClosure)
                "Set-cookie", "Set-Cookie" -> value?.replaceBefore(";", "***", "***")
                else -> value
            }
        }
    }

    inner class Request internal constructor(
        private val type: String,
        private val url: String?,
        private val uri: String?,
    ) {
        init {
            // The type is checked case-insensitively when the request is created, so a bad type
            // fails before any parameters or headers are added.
            if (type.uppercase(Locale.ROOT) !in REQUEST_TYPES) {
                throw IllegalArgumentException(
                    "Request type '$type' is not allowed. " +
                        "Allowed types are ${REQUEST_TYPES.joinToString()} (case insensitive)"
                )
            }
        }

        private var entity: HttpEntity? = null // @set/:setPayload
        private val queryParameters = mutableListOf<Pair<String?, String?>>() // @method/:addParameter
        private val headers = mutableListOf<Header>() // @method/:addHeader

        private val fullUrl: String
            get() {
                if (url.isNullOrEmpty() && uri.isNullOrEmpty()) {
                    throw RuntimeException("Request URL is empty")
                }
                val resulting = if (!url.isNullOrEmpty()) {
                    if (!uri.isNullOrEmpty()) {
                        url.removeSuffix("/") + "/" + uri.removePrefix("/")
                    } else {
                        url
                    }
                } else {
                    uri ?: ""
                }
                val usePort = scriptJournaling.usePort
                if (usePort != null) {
                    val u = URL(resulting)
                    val toBeReplaced = "${u.protocol}://${u.host}"
                    val portReplaced = resulting.replace("$toBeReplaced:${u.port}", "http://localhost:$usePort")
                    return if (resulting != portReplaced) portReplaced else portReplaced.replace(toBeReplaced, "http://localhost:$usePort")
                }
                return resulting
            }

        fun getDecodedUrl(request: HttpUriRequest): String {
            return request.uri.getDecodedUrl()
        }

        /**
         * A host object yields a string only if it is a `SecretAttributeValue`; any other host
         * object gives null. Script values use their `toString`.
         */
        private fun castToString(value: Value?): String? {
            return when {
                value?.isHostObject == true -> (value.asHostObject<Any?>() as? SecretAttributeValue)?.value
                else -> value?.toString()
            }
        }

        @PluginSandbox
        fun addParameter(name: String?, value: Value?) {
            queryParameters.add(name to castToString(value))
        }

        @PluginSandbox
        fun addHeader(name: String?, value: Value?) {
            headers.add(Header(name, castToString(value)))
        }

        @PluginSandbox
        fun addBasicAuthHeader(login: Value?, password: Value?) {
            val s = "${castToString(login)}:${castToString(password)}"
            val encodedCredentials = Base64.getEncoder().encodeToString(s.toByteArray(StandardCharsets.UTF_8))
            headers.add(Header("Authorization", "Basic $encodedCredentials"))
        }

        @PluginSandbox
        fun addBearerAuthHeader(token: Value?) {
            // The prefix is stripped first so a token already written as "Bearer xyz" is not sent
            // as "Bearer Bearer xyz".
            val headerValue = "Bearer ${castToString(token)?.removePrefix("Bearer ")}"
            headers.add(Header("Authorization", headerValue))
        }

        @PluginSandbox
        fun setPayload(v: Value) {
            // The payload is converted right away to a UTF-8 entity; calling this again replaces
            // the earlier payload.
            entity = ValueToApacheEntityConverter(StandardCharsets.UTF_8).convertToEntity(v)
        }

        @PluginSandbox
        fun go(): Response {
            val builder = RequestBuilder.create(type.uppercase(Locale.ROOT))
            queryParameters.forEach { (name, value) -> builder.addParameter(name, value) }
            headers.forEach { (name, value) -> builder.addHeader(name, value) }
            // `setHeader` is used so the entity's content type takes the place of a same-named
            // header rather than sitting beside it.
            entity?.contentType?.let {
                builder.setHeader(it)
            }
            builder.entity = entity
            builder.uri = URI(fullUrl)

            val request = builder.build()
            clientLogger.trace(ClientWrapperRequestGoClosure(this, request))

            // The body is read only when journaling is on. The stream is marked with an unlimited
            // read limit, fully read, then reset, so the entity can still be sent afterwards. A
            // skipped body is journaled as "body skipped" and is hashed like any other non-empty
            // text; a missing or empty body gets a null hash.
            val bodyHashForRequest: String? = if (scriptJournaling.shouldWrite) {
                val body: String? = if (entity != null) {
                    if (dontWriteBody(headers)) {
                        "body skipped"
                    } else {
                        // read the body and rewind the stream so the request can still send it
                        entity?.content?.let { content ->
                            (content as? BufferedInputStream ?: BufferedInputStream(content)).run {
                                mark(Int.MAX_VALUE)
                                readBytes().also {
                                    reset()
                                }
                            }
                        }?.toString(Charsets.UTF_8)
                    }
                } else {
                    null
                }
                val bodyHash = body?.takeIf { it.isNotEmpty() }?.run {
                    DigestUtils.md5Hex(this)
                }
                write(request, body, bodyHash)
                bodyHash
            } else {
                null
            }

            // Any exception from execution becomes an `ExceptionResponse` instead of propagating.
            // The connection is released in every case, which is possible because
            // `ConventionalResponse` buffers the entity while it is being constructed inside the
            // try.
            val response = try {
                ConventionalResponse(client.execute(request))
            } catch (e: Exception) {
                ExceptionResponse(e)
            } finally {
                (request as? HttpRequestBase)?.releaseConnection()
            }

            clientLogger.trace(ClientWrapperRequestGoClosure2x1x1(response, this, request))

            // The response is journaled after execution and carries the request's body hash, tying
            // the two entries together.
            if (scriptJournaling.shouldWrite) {
                response.write(request, bodyHashForRequest, scriptJournaling)
            }

            return response
        }

        private fun write(request: HttpUriRequest, body: String?, bodyHash: String?) {
            scriptJournaling.write(HttpJournalAction.OUTGOING_REQUEST, type, getDecodedUrl(request), request.requestLine.toString(), headers.toLine(), body, bodyHash)
        }

        abstract inner class Response {
            abstract fun isSuccess(): Boolean
            internal abstract fun write(request: HttpUriRequest, requestBodyHash: String?, scriptJournaling: ScriptHttpJournaling)
        }

        inner class ConventionalResponse(val res: CloseableHttpResponse) : Response() {
            /**
             * Buffering reads a streaming entity into memory, so the body can be read more than
             * once, through both `response` and `responseAsStream`, even after the connection is
             * released.
             */
            val entity: BufferedHttpEntity? = res.entity?.let {
                BufferedHttpEntity(it)
            }

            @PluginSandbox
            val response: String? by lazy(ClientWrapperRequestConventionalResponseResponseClosure2(this))

            @PluginSandbox
            val responseAsStream: InputStream? get() = entity?.content?.let { InputStreamWrapper(it) }

            @PluginSandbox
            val headers get() = res.allHeaders?.map { Header(it.name, it.value) }

            @PluginSandbox
            val code get() = res.statusLine?.statusCode

            @PluginSandbox
            override fun isSuccess(): Boolean {
                val statusCode = code
                // Redirect codes in the 3xx range count as success. A missing status line gives a
                // null code, which counts as failure.
                return statusCode != null && statusCode in 200..399
            }

            /**
             * The body is journaled unless the response headers call for skipping it. Reading
             * `response` here triggers its lazy load.
             */
            override fun write(request: HttpUriRequest, requestBodyHash: String?, scriptJournaling: ScriptHttpJournaling) {
                scriptJournaling.write(
                    HttpJournalAction.RESPONSE_ON_OUTGOING_REQUEST,
                    null,
                    getDecodedUrl(request),
                    res.statusLine.toString(),
                    headers.toLine(),
                    if (dontWriteBody(headers)) "body skipped" else response,
                    requestBodyHash
                )
            }

            @PluginSandbox
            override fun toString(): String {
                val codeString = "Response code: $code\n"
                // When there are no headers the text reads "No headers available" instead of a
                // header list.
                val headersString = headers?.joinToString("\n")?.let { "Response headers:\n$it" } ?: "No headers available\n"
                return codeString + headersString + "Response body:\n" + response
            }

        }

        inner class ExceptionResponse(val exception: Exception) : Response() {
            @PluginSandbox
            override fun isSuccess(): Boolean = false

            @PluginSandbox
            override fun write(
                request: HttpUriRequest,
                requestBodyHash: String?,
                scriptJournaling: ScriptHttpJournaling,
            ) {
                // Status and stack trace are stored in the status-line and body fields, with a
                // "$$exception:" prefix on the message and an empty header field.
                scriptJournaling.write(
                    HttpJournalAction.RESPONSE_ON_OUTGOING_REQUEST,
                    null,
                    getDecodedUrl(request),
                    "\$\$exception:" + exception.localizedMessage,
                    "",
                    exception.stackTraceToString(),
                    requestBodyHash
                )
            }

            @PluginSandbox
            override fun toString(): String {
                return "Failed to execute the request. Exception is\n${exception.localizedMessage}"
            }

        }
    }

    @PluginSandbox
    fun close() {
        client.close()
    }

    /**
     * Passes the request straight to the client, skipping URL rewriting, journaling and connection
     * release; the caller must close the returned response.
     */
    @PluginSandbox
    fun execute(request: HttpUriRequest): CloseableHttpResponse = client.execute(request)

    /**
     * A Content-Type header with a null value counts as JSON, as does any "application/" type
     * containing "json", such as "application/vnd.api+json".
     */
    private fun Header.potentiallyMeansJson() =
        name.equals("Content-Type", true)
            && value.let { it == null || it.startsWith("application/") && it.contains("json") }

    private fun Header.isContentDisposition() = name.equals("Content-Disposition", true)

    companion object : KLogging()
}
