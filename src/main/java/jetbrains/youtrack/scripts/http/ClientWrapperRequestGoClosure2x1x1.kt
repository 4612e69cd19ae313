/*
 * Builds a log message for a received HTTP response, naming the request's decoded URL and a
 * success or error status.
 */
package jetbrains.youtrack.scripts.http

import org.apache.http.client.methods.HttpUriRequest

internal class ClientWrapperRequestGoClosure2x1x1(private val response: ClientWrapper.Request.Response, private val request: ClientWrapper.Request, private val httpRequest: HttpUriRequest) : () -> Any? {
  override fun invoke(): Any? {
    // Any response whose isSuccess is false is reported as ERROR.
    val statusMsg = if (response.isSuccess()) "OK" else "ERROR"
    return "Http response [${request.getDecodedUrl(httpRequest)}] received: $statusMsg"
  }
}
