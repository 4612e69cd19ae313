package jetbrains.youtrack.scripts

import jetbrains.youtrack.host.YouTrackHost
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Base64

/** One started program for all tests, on a free port. */
object TestHost {
    val host: YouTrackHost by lazy { YouTrackHost(0).start() }

    private val client = HttpClient.newHttpClient()

    fun request(path: String, user: String? = "root"): HttpRequest.Builder =
        HttpRequest.newBuilder(host.baseUri.resolve(path)).also { builder ->
            user?.let { builder.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("$it:".toByteArray())) }
        }

    fun send(request: HttpRequest): HttpResponse<String> = client.send(request, HttpResponse.BodyHandlers.ofString())

    fun get(path: String, user: String? = "root"): HttpResponse<String> = send(request(path, user).GET().build())

    val baseUri: URI get() = host.baseUri
}
