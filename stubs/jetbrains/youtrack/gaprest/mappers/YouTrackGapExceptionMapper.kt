// Stand-in for the host REST framework's (gaprest) exception mappers: the error responses are JSON (an ApiError).
package jetbrains.youtrack.gaprest.mappers

import java.io.IOException
import javax.ws.rs.ProcessingException
import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import jetbrains.gap.resource.error.ApiError
import jetbrains.youtrack.core.LogicException
import mu.KLogging

interface YouTrackGapExceptionMapper {
    fun jsonResponse(status: Int): Response.ResponseBuilder = Response.status(status).type(MediaType.APPLICATION_JSON_TYPE)

    fun badRequest(message: String?): Response = jsonResponse(400).entity(ApiError("Bad Request", message)).build()
}

/** HTTP errors (404 not found, 403 forbidden, 400 bad request, ...) with their message. */
class WebApplicationExceptionMapper : ExceptionMapper<WebApplicationException>, YouTrackGapExceptionMapper {
    override fun toResponse(exception: WebApplicationException): Response {
        val response = exception.response
        if (response.hasEntity()) return response
        val status = Response.Status.fromStatusCode(response.status)
        return jsonResponse(response.status).entity(ApiError(status?.reasonPhrase ?: response.status.toString(), exception.message)).build()
    }
}

/** Changes the store refuses to flush are bad requests. */
class ConstraintsExceptionMapper : ExceptionMapper<ConstraintsValidationException>, YouTrackGapExceptionMapper {
    override fun toResponse(exception: ConstraintsValidationException): Response = badRequest(exception.message)
}

class DataIntegrityExceptionMapper : ExceptionMapper<DataIntegrityViolationException>, YouTrackGapExceptionMapper {
    override fun toResponse(exception: DataIntegrityViolationException): Response = badRequest(exception.message)
}

/** Failures of the business logic carry a message for the user: bad requests. */
class LogicExceptionMapper : ExceptionMapper<LogicException>, YouTrackGapExceptionMapper {
    override fun toResponse(exception: LogicException): Response = badRequest(exception.message)
}

/** Arguments the module refuses (require, IllegalArgumentException) are bad requests. */
class IllegalArgumentExceptionMapper : ExceptionMapper<IllegalArgumentException>, YouTrackGapExceptionMapper {
    override fun toResponse(exception: IllegalArgumentException): Response = badRequest(exception.message)
}

/** A call of an HTTP client to another server (the marketplace) that got no answer is a bad gateway. */
class ProcessingExceptionMapper : ExceptionMapper<ProcessingException>, YouTrackGapExceptionMapper {
    override fun toResponse(exception: ProcessingException): Response {
        if (exception.cause !is IOException) return ServerErrorMapper().toResponse(exception)
        ServerErrorMapper.logger.warn { "Request failed: ${exception.message}" }
        return jsonResponse(502).entity(ApiError("Bad Gateway", exception.message)).build()
    }
}

/** Any other failure is a server error, logged. */
class ServerErrorMapper : ExceptionMapper<Throwable>, YouTrackGapExceptionMapper {
    override fun toResponse(exception: Throwable): Response {
        logger.error(exception) { "Request failed" }
        return jsonResponse(500).entity(ApiError("Internal Server Error", exception.message ?: exception.javaClass.name)).build()
    }

    companion object : KLogging()
}
