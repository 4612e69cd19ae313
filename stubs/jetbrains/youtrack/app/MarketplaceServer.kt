// Replacement of the marketplace server (plugins.jetbrains.com) that the module's JetBrainsMarketplaceClient talks to:
// it serves the app zips of one folder on 127.0.0.1. Each zip with a manifest.json is an update (its version) of the
// plugin named in the manifest; plugins and updates are numbered from 1 in the order they are first seen. It answers
// the client's requests: plugin info (api/plugins/{id}, from the manifest of the plugin's newest update), update info
// (api/updates/{id}), the download of an update's zip (plugin/download?updateId=) and the update searches
// (api/search/graphql: by app names, the newest update of each; by app name and version).
package jetbrains.youtrack.app

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.zip.ZipFile
import jetbrains.youtrack.core.comparators.Version
import mu.KLogging

class MarketplaceServer(private val folder: File, port: Int) : AutoCloseable {
    companion object : KLogging() {
        /**
         * Unlike a GraphQL server, which parses the whole query, this stub finds filters only by
         * this pattern: a field name followed by a quoted string or a list of quoted strings. The
         * search then narrows the result by xmlId and version only, and filters on any other field
         * are not applied.
         */
        private val FILTER = Regex("""\{field: "(\w+)", value: (\[(?:\s*"(?:[^"\\]|\\.)*",?)*\s*]|"(?:[^"\\]|\\.)*")""")
        private val STRING = Regex(""""((?:[^"\\]|\\.)*)"""")

        /** Starts the replacement: `MarketplaceServer <folder of app zips> <port>`. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = MarketplaceServer(File(args[0]), args[1].toInt())
            Runtime.getRuntime().addShutdownHook(Thread { server.close() })
            println("Marketplace replacement serves the apps of ${File(args[0]).absolutePath} on ${server.url}")
        }
    }

    private class Update(val id: Int, val pluginId: Int, val file: File, val manifest: JsonNode) {
        val name: String = manifest["name"].asText()
        val version: String = manifest.path("version").asText("")

        fun json() = mapOf("id" to id, "pluginId" to pluginId, "xmlId" to name, "version" to version, "cdate" to file.lastModified())
    }

    private val newest = compareBy<Update>({ Version.fromString(it.version) }, { it.id })
    private val mapper = ObjectMapper()
    private val pluginIds = mutableMapOf<String, Int>()
    private val updateIds = mutableMapOf<Pair<String, String>, Int>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange -> exchange.use { answer(it) } }
        start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** The updates in the folder now. */
    @Synchronized
    private fun updates(): List<Update> = folder.listFiles().orEmpty().filter { it.name.endsWith(".zip") }.sorted().mapNotNull { file ->
        val manifest = runCatching { ZipFile(file).use { zip -> zip.getEntry("manifest.json")?.let { mapper.readTree(zip.getInputStream(it)) } } }.getOrNull()
        val name = manifest?.get("name")?.asText() ?: return@mapNotNull null
        val version = manifest.path("version").asText("")
        Update(updateIds.getOrPut(name to version) { updateIds.size + 1 }, pluginIds.getOrPut(name) { pluginIds.size + 1 }, file, manifest)
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimEnd('/')
        val id = path.substringAfterLast('/').toIntOrNull()
        val updates = updates()
        val status = try {
            when {
                path == "/plugin/download" -> {
                    val updateId = exchange.requestURI.rawQuery.orEmpty().split('&').map { URLDecoder.decode(it, Charsets.UTF_8) }
                        .firstOrNull { it.startsWith("updateId=") }?.substringAfter('=')?.toIntOrNull()
                    val update = updates.find { it.id == updateId } ?: throw NoSuchElementException("No update with id $updateId")
                    send(exchange, 200, "application/zip", update.file.readBytes())
                }
                path.startsWith("/api/plugins/") -> {
                    val update = updates.filter { it.pluginId == id }.maxWithOrNull(newest) ?: throw NoSuchElementException("No plugin with id $id")
                    val vendor = update.manifest.path("vendor")
                    // The tags are always empty here, and publicName repeats the vendor name from
                    // the manifest, whereas the marketplace returns the tags and vendor profile it
                    // stores for the plugin.
                    sendJson(exchange, 200, mapOf("id" to id, "xmlId" to update.name, "name" to (update.manifest["title"]?.asText() ?: update.name),
                        "description" to update.manifest["description"]?.asText(), "link" to "/plugin/$id", "tags" to emptyList<Any>(),
                        "vendor" to mapOf("name" to vendor["name"]?.asText(), "publicName" to vendor["name"]?.asText(),
                            "email" to vendor["email"]?.asText(), "url" to vendor["url"]?.asText())))
                }
                path.startsWith("/api/updates/") ->
                    sendJson(exchange, 200, (updates.find { it.id == id } ?: throw NoSuchElementException("No update with id $id")).json())
                path == "/api/search/graphql" && exchange.requestMethod == "POST" ->
                    sendJson(exchange, 200, search(updates, mapper.readTree(exchange.requestBody)["query"].asText()))
                else -> throw NoSuchElementException("No such resource: ${exchange.requestMethod} $path")
            }
        } catch (e: Exception) {
            val code = if (e is NoSuchElementException) 404 else 400
            sendJson(exchange, code, mapOf("statusCode" to code, "message" to e.message))
        }
        logger.info { "${exchange.requestMethod} ${exchange.requestURI} -> $status" }
    }

    /** The updates that the filters of the GraphQL [query] select: by app names (xmlId) and versions. */
    private fun search(updates: List<Update>, query: String): Map<String, Any> {
        var found = updates
        FILTER.findAll(query).forEach { filter ->
            val values = STRING.findAll(filter.groupValues[2]).map { it.groupValues[1].replace(Regex("""\\(.)"""), "$1") }.toSet()
            when (filter.groupValues[1]) {
                "xmlId" -> found = found.filter { it.name in values }
                "version" -> found = found.filter { it.version in values }
            }
        }
        if ("collapseField: PLUGIN_ID" in query) found = found.groupBy { it.pluginId }.values.map { it.maxWith(newest) }
        val offset = Regex("""offset: (\d+)""").find(query)?.groupValues?.get(1)?.toInt() ?: 0
        val max = Regex("""max: (\d+)""").find(query)?.groupValues?.get(1)?.toInt() ?: found.size
        return mapOf("data" to mapOf("updates" to mapOf("total" to found.size, "updates" to found.drop(offset).take(max).map { it.json() })))
    }

    private fun sendJson(exchange: HttpExchange, status: Int, body: Any) = send(exchange, status, "application/json", mapper.writeValueAsBytes(body))

    private fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray): Int {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
        return status
    }

    override fun close() = server.stop(0)
}
