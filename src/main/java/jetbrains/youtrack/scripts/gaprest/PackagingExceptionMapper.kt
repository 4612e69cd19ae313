/*
 * Turns a PackagingException reaching the REST layer into an HTTP 400 JSON response with an
 * ApiError body.
 */
package jetbrains.youtrack.scripts.gaprest

import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider
import jetbrains.gap.resource.error.ApiError
import jetbrains.youtrack.gaprest.mappers.YouTrackGapExceptionMapper
import jetbrains.youtrack.scripts.internals.PackagingException
import org.springframework.stereotype.Component

@Component
@Provider
class PackagingExceptionMapper : ExceptionMapper<PackagingException>, YouTrackGapExceptionMapper {

  /**
   * The exception message is passed as both the second and third ApiError arguments, with "text"
   * as the final argument.
   */
  override fun toResponse(exception: PackagingException): Response = jsonResponse(400).entity(
      ApiError("Package error", exception.message, exception.message, "text")).build()
}
