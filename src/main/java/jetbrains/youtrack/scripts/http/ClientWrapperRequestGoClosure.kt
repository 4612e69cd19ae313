/*
 * Builds a log message naming the decoded URL of the HTTP request that was sent.
 */
package jetbrains.youtrack.scripts.http

import org.apache.http.client.methods.HttpUriRequest

internal class ClientWrapperRequestGoClosure(private val request: ClientWrapper.Request, private val httpRequest: HttpUriRequest) : () -> Any? {
  override fun invoke(): Any? = "Http request [${request.getDecodedUrl(httpRequest)}] sent"
}
