package jetbrains.youtrack.scripts

import jetbrains.youtrack.host.YouTrackHost
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * One started program for all tests, on a free port, in debug mode with a script source root (a temporary folder
 * holding the module's auxiliary scripts, the template of the scripting API stubs and the folder the bundled workflows
 * are read from).
 */
object TestHost {
    val sourceRoot: File = Files.createTempDirectory("youtrack-scripts-src").toFile()

    /** The folder of the bundled workflows under the source root. */
    val workflowsFolder = File(sourceRoot, "youtrack-scripts/src/main/resources/jetbrains/youtrack/scripts/workflows")

    /** The cron setting of the script metrics reporter, which the host schedules only when it is set. */
    const val METRICS_CRON = "0 0 3 * * ?"

    /**
     * Built on first use: the copied scripts, the workflows folder and the system properties are
     * all in place before the host starts.
     */
    val host: YouTrackHost by lazy {
        listOf("youtrack-scripts" to "jetbrains/youtrack/scripts/console.js", "youtrack-scripts" to "jetbrains/youtrack/scripts/ctx.js",
            "youtrack-workflow" to "jetbrains/youtrack/workflow/jsTemplates/wf_entities_module.jst").forEach { (module, path) ->
            val target = File(sourceRoot, "$module/src/main/resources/$path")
            target.parentFile.mkdirs()
            // A resource absent from the test classpath makes the first use of host fail here with
            // a NullPointerException.
            target.writeBytes(javaClass.classLoader.getResourceAsStream(path)!!.readBytes())
        }
        workflowsFolder.mkdirs()
        System.setProperty("jetbrains.youtrack.debug", "true")
        System.setProperty("jetbrains.youtrack.scriptSourceRoot", sourceRoot.path)
        System.setProperty("jetbrains.youtrack.script.metrics.cron", METRICS_CRON)
        // Port 0 lets the system pick the port, so tests reach the host only through baseUri.
        YouTrackHost(0).start()
    }

    private val client = HttpClient.newHttpClient()

    /**
     * A null user sends no Authorization header; otherwise the Basic credentials are the user name
     * with an empty password, as in "root:".
     */
    fun request(path: String, user: String? = "root"): HttpRequest.Builder =
        HttpRequest.newBuilder(host.baseUri.resolve(path)).also { builder ->
            user?.let { builder.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("$it:".toByteArray())) }
        }

    fun send(request: HttpRequest): HttpResponse<String> = client.send(request, HttpResponse.BodyHandlers.ofString())

    fun get(path: String, user: String? = "root"): HttpResponse<String> = send(request(path, user).GET().build())

    fun post(path: String, json: String, user: String? = "root"): HttpResponse<String> =
        send(request(path, user).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)).build())

    fun delete(path: String, user: String? = "root"): HttpResponse<String> = send(request(path, user).DELETE().build())

    /** Posts the zip as the multipart form of an app import. */
    fun importApp(zip: ByteArray, user: String? = "root"): HttpResponse<String> {
        val boundary = "----test-boundary"
        val body = ByteArrayOutputStream().apply {
            write("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"app.zip\"\r\nContent-Type: application/zip\r\n\r\n".toByteArray())
            write(zip)
            write("\r\n--$boundary--\r\n".toByteArray())
        }.toByteArray()
        return send(request("admin/apps/import", user).header("Content-Type", "multipart/form-data; boundary=$boundary")
            .POST(HttpRequest.BodyPublishers.ofByteArray(body)).build())
    }

    /** A zip of the given files (path to content). */
    fun zip(files: Map<String, String>): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            files.forEach { (path, content) ->
                zip.putNextEntry(ZipEntry(path))
                zip.write(content.toByteArray())
                // The use block closes the stream, which writes the zip's central directory,
                // before toByteArray takes the bytes.
                zip.closeEntry()
            }
        }
    }.toByteArray()

    /**
     * Puts a bundled workflow package (its folder under [workflowsFolder], file paths to contents) in place at once: the
     * watchdog sees one change of the watched folder.
     */
    fun putWorkflow(folder: String, files: Map<String, String>) {
        // Staged under the source root, on the same file system, so the move below renames the
        // whole folder in one step.
        val staged = Files.createTempDirectory(sourceRoot.toPath(), "staged").toFile()
        files.forEach { (path, content) -> File(staged, path).apply { parentFile.mkdirs() }.writeText(content) }
        // Files.move without REPLACE_EXISTING fails when the target exists, so any existing
        // package folder is removed first.
        File(workflowsFolder, folder).deleteRecursively()
        Files.move(staged.toPath(), File(workflowsFolder, folder).toPath())
    }

    /** Waits (up to 20 s: the watchdog polls every 10 s) until the condition holds. */
    fun waitFor(condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            // Gives false rather than throwing, so the caller decides whether a timeout fails the
            // test.
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(200)
        }
        return true
    }

    val baseUri: URI get() = host.baseUri
}
