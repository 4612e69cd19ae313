/*
 * Tests drive a running test host over HTTP and read its persistent store to check how apps get
 * loaded: from uploaded zips, from zips on the test classpath via the predefined-apps loader, and
 * from packages written into the script source folder. Each package is built as a map from file
 * path to text, which TestHost.zip turns into zip bytes. Store reads go through inStore so they
 * run inside a transaction. The first test relies on imports running in sequence, with each
 * re-import under the same manifest name replacing what the earlier one stored.
 */
package jetbrains.youtrack.scripts

import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.scripts.TestHost.importApp
import jetbrains.youtrack.scripts.TestHost.post
import jetbrains.youtrack.scripts.TestHost.zip
import jetbrains.youtrack.scripts.loader.PredefinedAppsLoader
import jetbrains.youtrack.scripts.persistent.attributeDeclarations
import jetbrains.youtrack.scripts.persistent.resources
import kotlinx.dnq.query.toList
import java.io.ByteArrayInputStream
import java.io.File
import java.net.http.HttpClient
import java.net.http.HttpResponse
import java.util.zip.ZipInputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** Loading apps from zips, the classpath and the script source root. */
class AppLoadingTest {
    /**
     * Runs the block in a transaction of the host's store; entity lookups and query toList calls
     * in these tests happen inside it.
     */
    private fun <T> inStore(block: () -> T): T = TestHost.host.store.transactional { block() }

    /**
     * Maps each entry name of the named app to its script text, or gives null when no app has that
     * name, so comparing with an expected map fails instead of throwing.
     */
    private fun scripts(name: String) = inStore { XdPlugin.find(name)?.entries?.toList()?.associate { it.name to it.script } }

    /**
     * Baseline package: a manifest, one script, a readme, a settings schema with one property, an
     * Issue extension with one property, and a widget file that should become a resource.
     */
    private val files = mapOf(
        "manifest.json" to """{"name":"load-zip","version":"1.0.0"}""",
        "main.js" to "exports.rule = { title: 'v1' };",
        "README.md" to "# Read me",
        "settings.json" to """{"type":"object","properties":{"greeting":{"type":"string"}}}""",
        "entity-extensions.json" to """{"entityTypeExtensions":[{"entityType":"Issue","properties":{"counter":{"type":"integer"}}}]}""",
        "widgets/w/index.html" to "<html/>")

    @Test
    fun `an imported zip makes the app with its entries, resources, readme and declarations, and a changed zip updates it`() {
        importApp(zip(files))
        inStore {
            val app = XdPlugin.find("load-zip")!!
            assertEquals(listOf("main"), app.entries.toList().map { it.name })
            assertEquals(listOf("widgets/w/index.html"), app.resources.toList().map { it.path })
            assertEquals("# Read me", app.readMe)
            // Declarations come from both settings.json (greeting) and entity-extensions.json
            // (counter); only the extension one is checked for an extended entity type.
            assertEquals(setOf("greeting", "counter"), app.attributeDeclarations.toList().map { it.name }.toSet())
            assertEquals("Issue", app.attributeDeclarations.toList().first { it.name == "counter" }.extendedEntityType)
        }

        // The second version drops the readme, rewrites main, adds another script and swaps
        // greeting for farewell, so the re-import must clear the readme and replace the
        // declaration set in place.
        val changed = files - "README.md" + mapOf("main.js" to "exports.rule = { title: 'v2' };", "other.js" to "exports.rule = {};",
            "settings.json" to """{"type":"object","properties":{"farewell":{"type":"string"}}}""")
        importApp(zip(changed))
        assertEquals(mapOf("main" to "exports.rule = { title: 'v2' };", "other" to "exports.rule = {};"), scripts("load-zip"))
        inStore {
            val app = XdPlugin.find("load-zip")!!
            assertEquals(null, app.readMe)
            assertEquals(setOf("farewell", "counter"), app.attributeDeclarations.toList().map { it.name }.toSet())
        }

        // Stores a global value for farewell before the next import removes farewell from the
        // schema; that import must still answer 200 and leave only counter declared.
        post("admin/apps/load-zip/globalConfig", """{"globalSettings":"{\"farewell\":\"bye\"}"}""")
        val emptied = mapOf("main.js" to "exports.rule = { title: 'v3' };", "settings.json" to """{"type":"object","properties":{}}""")
        assertEquals(200, importApp(zip(changed - "other.js" + emptied)).statusCode())
        assertEquals(mapOf("main" to "exports.rule = { title: 'v3' };"), scripts("load-zip"))
        assertEquals(setOf("counter"), inStore { XdPlugin.find("load-zip")!!.attributeDeclarations.toList().map { it.name }.toSet() })
    }

    @Test
    fun `the export gives back what was imported`() {
        // Gives the app its own name so it does not collide with the app of the first test.
        val exportedFiles = files + ("manifest.json" to """{"name":"load-export","version":"1.0.0"}""")
        importApp(zip(exportedFiles))
        val exported = HttpClient.newHttpClient().send(TestHost.request("admin/apps/load-export").header("Accept", "application/zip")
            .GET().build(), HttpResponse.BodyHandlers.ofByteArray())
        assertEquals("application/zip", exported.headers().firstValue("Content-Type").get())
        val unzipped = mutableMapOf<String, String>()
        // Each zip entry's bytes are read as text under its entry name; equality with the input
        // map means every file comes back with the same path and content.
        ZipInputStream(ByteArrayInputStream(exported.body())).use { zip ->
            generateSequence { zip.nextEntry }.forEach { unzipped[it.name] = zip.readBytes().decodeToString() }
        }
        assertEquals(exportedFiles, unzipped)
    }

    @Test
    fun `the predefined app zips on the classpath are installed`() {
        // The zip is written under the directory the test classes were loaded from, so the loader
        // can find it on the classpath.
        val classes = File(AppLoadingTest::class.java.protectionDomain.codeSource.location.toURI())
        val zipFile = File(classes, "jetbrains/youtrack/scripts/predefinedApps/load-predefined.zip")
        zipFile.parentFile.mkdirs()
        zipFile.writeBytes(zip(mapOf("manifest.json" to """{"name":"load-predefined","version":"2.0.0"}""", "main.js" to "exports.rule = {};")))
        // Deleting in finally keeps the zip from staying in the class output folder if loading
        // throws.
        try {
            inStore { TestHost.host.context.getBean("predefinedAppsLoader", PredefinedAppsLoader::class.java).load() }
        } finally {
            zipFile.delete()
        }
        inStore {
            val app = assertNotNull(XdPlugin.find("load-predefined"))
            // An installed predefined app has its installed version equal to its manifest version
            // and is not marked custom.
            assertEquals(app.version, app.installedVersion)
            assertEquals(false, app.isCustom)
        }
    }

    @Test
    fun `a package in the script source root is loaded, and loaded again by the watchdog when it changes`() {
        val manifest = "manifest.json" to """{"name":"@jetbrains/load-source","version":"1.0.0"}"""
        TestHost.putWorkflow("load-source", mapOf(manifest, "rule.js" to "exports.rule = { title: 'v1' };"))
        // Nothing here calls a loader, so the expected scripts are checked through
        // TestHost.waitFor and its result asserted.
        assertTrue(TestHost.waitFor { scripts("@jetbrains/load-source") == mapOf("rule" to "exports.rule = { title: 'v1' };") })

        TestHost.putWorkflow("load-source", mapOf(manifest, "rule.js" to "exports.rule = { title: 'v2' };"))
        assertTrue(TestHost.waitFor { scripts("@jetbrains/load-source") == mapOf("rule" to "exports.rule = { title: 'v2' };") })
        val ruleFile = File(TestHost.workflowsFolder, "load-source/rule.js")
        // The entry's updated time must equal the rewritten file's modification time, showing the
        // reload took it from the file.
        assertEquals(ruleFile.lastModified(), inStore { XdPlugin.find("@jetbrains/load-source")!!.entries.toList().single().updated })
    }
}
