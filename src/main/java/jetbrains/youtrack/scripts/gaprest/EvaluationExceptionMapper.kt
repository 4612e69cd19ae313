/*
 * Turns any EvaluationException raised from a script into an HTTP 400 JSON response. The response
 * holds an ApiError titled Scripting error, with the exception message filling both detail fields
 * and the format marked as text.
 */
package jetbrains.youtrack.scripts.gaprest

import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider

import jetbrains.gap.resource.error.ApiError
import jetbrains.youtrack.gaprest.mappers.YouTrackGapExceptionMapper
import jetbrains.youtrack.scripts.sandbox.EvaluationException

import org.springframework.stereotype.Component

@Component
@Provider
class EvaluationExceptionMapper : ExceptionMapper<EvaluationException>, YouTrackGapExceptionMapper {
  override fun toResponse(exception: EvaluationException): Response? =
    jsonResponse(400).entity(
      ApiError("Scripting error", exception.message, exception.message, "text"))
      .build()
}
