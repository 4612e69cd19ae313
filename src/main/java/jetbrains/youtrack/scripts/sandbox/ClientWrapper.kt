/*
 * Exposes only execute and close of a CloseableHttpClient, passing each call straight through to
 * it.
 */
package jetbrains.youtrack.scripts.sandbox

import org.apache.http.client.methods.CloseableHttpResponse
import org.apache.http.client.methods.HttpUriRequest
import org.apache.http.impl.client.CloseableHttpClient

class ClientWrapper(private val client: CloseableHttpClient) {
    fun execute(request: HttpUriRequest): CloseableHttpResponse = client.execute(request)

    fun close() {
        client.close()
    }

}
