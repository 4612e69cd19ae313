/*
 * Drives the HTTP API for apps, scripts, pluggable objects, app resources, script access settings
 * and scripting.json against the running TestHost, and checks status codes and JSON bodies. Apps
 * are built in memory with app or zip and sent through importApp; the other calls go through get,
 * post and delete. The names helper acts as root by default, and passing null as the user acts as
 * a guest. Setup and store checks run in a transaction through inStore. Each test uses its own
 * name prefix, so a filter such as title=rest-list- sees only that test's apps.
 */
package jetbrains.youtrack.scripts

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.scripts.TestHost.delete
import jetbrains.youtrack.scripts.TestHost.get
import jetbrains.youtrack.scripts.TestHost.importApp
import jetbrains.youtrack.scripts.TestHost.post
import jetbrains.youtrack.scripts.TestHost.zip
import jetbrains.youtrack.scripts.persistent.XdScriptAccessSettings
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The REST API of apps and scripts, through the started program. */
class AppsRestTest {
    /**
     * Parses a response body into a Jackson tree, with a new ObjectMapper on each call.
     */
    private fun json(body: String): JsonNode = ObjectMapper().readTree(body)

    /**
     * GETs a list endpoint and returns the name of each element in response order. The response
     * must be a JSON array of objects that carry name, which is why callers ask for fields=name.
     */
    private fun names(path: String, user: String? = "root") = json(get(path, user).body()).map { it["name"].asText() }

    /**
     * Zips a manifest with the given name and version 1.0.0 together with the extra files. A file
     * passed as manifest.json would replace the default one, because map plus overrides equal
     * keys.
     */
    private fun app(name: String, vararg files: Pair<String, String>) =
        zip(mapOf("manifest.json" to """{"name":"$name","version":"1.0.0"}""") + files)

    private fun <T> inStore(block: () -> T): T = TestHost.host.store.transactional { block() }

    companion object {
        /**
         * An HTTP handler with one GET endpoint. The list test expects it to tag its app as http,
         * and the pluggable object test expects it to count as an http-handler.
         */
        const val HANDLER = "exports.httpHandler = { endpoints: [{ method: 'GET', path: 'x', handle: function(ctx) {} }] };"
    }

    @Test
    fun `apps are listed with the title, isCustom, tags and sort filters and found by id and by name`() {
        // This manifest declares a widget, so rest-list-a is expected under tag widget, while
        // rest-list-b's handler puts it under tag http.
        val widget = """{"name":"rest-list-a","widgets":[{"key":"w","indexPath":"index.html","extensionPoint":"MAIN_MENU_ITEM"}]}"""
        val idA = json(importApp(zip(mapOf("manifest.json" to widget, "widgets/w/index.html" to "<html/>"))).body())["id"].asText()
        importApp(app("rest-list-b", "handler.js" to HANDLER))

        // title=rest-list- matches both apps, and sort orders them by name ascending or
        // descending.
        assertEquals(listOf("rest-list-a", "rest-list-b"), names("admin/apps?fields=name&title=rest-list-&sort=asc"))
        assertEquals(listOf("rest-list-b", "rest-list-a"), names("admin/apps?fields=name&title=rest-list-&sort=desc"))
        assertEquals(listOf("rest-list-a"), names("admin/apps?fields=name&title=rest-list-&tags=widget"))
        assertEquals(listOf("rest-list-b"), names("admin/apps?fields=name&title=rest-list-&tags=http"))
        // Both imported apps are custom, so isCustom=true gives two and isCustom=false gives none.
        assertEquals(2, names("admin/apps?fields=name&title=rest-list-&isCustom=true").size)
        assertEquals(emptyList(), names("admin/apps?fields=name&title=rest-list-&isCustom=false"))
        // The same path finds an app either by its id or by its name.
        assertEquals("rest-list-a", json(get("admin/apps/$idA?fields=name").body())["name"].asText())
        assertEquals(idA, json(get("admin/apps/rest-list-a?fields=id").body())["id"].asText())
    }

    @Test
    fun `an import creates (201) or updates (200) an app and a delete removes it`() {
        // The first import of a name answers 201. Importing that name again with version 1.1.0
        // answers 200, keeps the same id and updates the version.
        val created = importApp(app("rest-import", "main.js" to "exports.rule = {};"))
        assertEquals(201, created.statusCode())
        val updated = importApp(zip(mapOf("manifest.json" to """{"name":"rest-import","version":"1.1.0"}""", "main.js" to "exports.rule = {};")))
        assertEquals(200, updated.statusCode())
        assertEquals(json(created.body())["id"], json(updated.body())["id"])
        assertEquals("1.1.0", json(get("admin/apps/rest-import?fields=version").body())["version"].asText())

        // Delete answers 204, after which a read of the app answers 404.
        assertEquals(204, delete("admin/apps/rest-import").statusCode())
        assertEquals(404, get("admin/apps/rest-import").statusCode())
    }

    @Test
    fun `the logs of an app show what its scripts logged`() {
        // The line logged by main.js is expected in the app's logs right after import.
        val id = json(importApp(app("rest-logs", "main.js" to "console.log('logged by rest-logs');")).body())["id"].asText()
        val logs = get("admin/apps/$id/logs")
        assertEquals(200, logs.statusCode())
        assertTrue(logs.body().contains("logged by rest-logs"), logs.body())
    }

    @Test
    fun `a predefined app is restored, others are refused`() {
        // The @jetbrains app is written to the source folder and waited for, then deleted. In the
        // app path the slash is encoded as %2F, while the restore path keeps it as a plain slash.
        TestHost.putWorkflow("rest-restore", mapOf("manifest.json" to """{"name":"@jetbrains/rest-restore"}""", "rule.js" to "exports.rule = {};"))
        assertTrue(TestHost.waitFor { get("admin/apps/@jetbrains%2Frest-restore").statusCode() == 200 })
        assertEquals(204, delete("admin/apps/@jetbrains%2Frest-restore").statusCode())

        // Restore answers 200 with the app rebuilt from its source, here with its single pluggable
        // object rule. A name with no predefined source answers 400.
        val restored = post("admin/apps/restore/@jetbrains/rest-restore?fields=name,pluggableObjects(name)", "")
        assertEquals(200, restored.statusCode())
        assertEquals("rule", json(restored.body())["pluggableObjects"][0]["name"].asText())
        assertEquals(400, post("admin/apps/restore/rest-not-predefined", "").statusCode())
    }

    @Test
    fun `scripts and pluggable objects list what is loaded`() {
        // Both scripts are listed under admin/scripts, but the http-handler type filter lists only
        // handler and leaves out the rule in main.
        importApp(app("rest-loaded", "main.js" to "exports.rule = {};", "handler.js" to HANDLER))
        assertTrue(names("admin/scripts?fields=name").containsAll(listOf("main", "handler")))
        val handlers = json(get("pluggableObjects?type=http-handler&fields=name,app(name)").body())
        assertTrue(handlers.any { it["app"]["name"].asText() == "rest-loaded" && it["name"].asText() == "handler" })
        assertTrue(handlers.none { it["name"].asText() == "main" })
    }

    @Test
    fun `a widget file of an app is served to a guest`() {
        // App resources are served to a guest: 200 with the file body for a file in the zip, and
        // 404 for a path the zip lacks.
        val id = json(importApp(app("rest-resources", "widgets/w/index.html" to "<html>widget</html>")).body())["id"].asText()
        val file = get("appResources/$id/widgets/w/index.html", user = null)
        assertEquals(200, file.statusCode())
        assertEquals("<html>widget</html>", file.body())
        assertEquals(404, get("appResources/$id/widgets/w/missing.html", user = null).statusCode())
    }

    @Test
    fun `script access enables the sensitive project rule and keeps its groups and their projects`() {
        // Projects SA1 and SA2 are created first, because the group endpoints name projects by
        // these short names.
        inStore { listOf("SA1", "SA2").forEach { key -> XdProject.new { name = key; shortName = key } } }
        assertEquals(200, post("admin/scriptAccess/enable", "").statusCode())
        assertTrue(inStore { XdScriptAccessSettings.get().sensitiveProjectGroupsEnabled })

        // The group is created with SA1; then SA2 is added and SA1 removed by path, so the group
        // ends with only SA2.
        val saved = post("admin/scriptAccess/sensitiveProjectGroups", """{"name":"rest-group","projectKeys":["SA1"]}""")
        assertEquals("SA1", json(saved.body())["projectKeys"][0].asText())
        post("admin/scriptAccess/sensitiveProjectGroups/rest-group/SA2", "")
        delete("admin/scriptAccess/sensitiveProjectGroups/rest-group/SA1")
        assertEquals(listOf("SA2"), json(get("admin/scriptAccess/sensitiveProjectGroups/rest-group").body())["projectKeys"].map { it.asText() })
        assertTrue(names("admin/scriptAccess/sensitiveProjectGroups").contains("rest-group"))

        // Deleting the group answers 204 and a later read answers 404. Disabling script access
        // turns the setting back off.
        assertEquals(204, delete("admin/scriptAccess/sensitiveProjectGroups/rest-group").statusCode())
        assertEquals(404, get("admin/scriptAccess/sensitiveProjectGroups/rest-group").statusCode())
        assertEquals(200, post("admin/scriptAccess/disable", "").statusCode())
        assertFalse(inStore { XdScriptAccessSettings.get().sensitiveProjectGroupsEnabled })
    }

    @Test
    fun `scripting json gives the type model, from which the scripting API stubs are made`() {
        // scripting.json is a JSON array of types, checked here by name for Issue, Project and
        // User.
        assertTrue(json(get("scripting.json").body()).map { it["name"].asText() }.containsAll(listOf("Issue", "Project", "User")))

        // The written entities.js holds only a comment, yet the loaded entities script is expected
        // to contain exports.Issue = Issue;, so what is loaded is not the file text as written.
        TestHost.putWorkflow("youtrack-scripting-api", mapOf(
            "manifest.json" to """{"name":"@jetbrains/youtrack-scripting-api"}""", "entities.js" to "// the runtime's entities"))
        try {
            assertTrue(TestHost.waitFor { inStore { XdPlugin.find("@jetbrains/youtrack-scripting-api") != null } })
            val entities = json(get("admin/scripts?fields=name,script").body()).first { it["name"].asText() == "entities" }
            assertTrue(entities["script"].asText().contains("exports.Issue = Issue;"), entities["script"].asText())
        } finally {
            java.io.File(TestHost.workflowsFolder, "youtrack-scripting-api").deleteRecursively()
            inStore { XdPlugin.find("@jetbrains/youtrack-scripting-api")?.delete() }
        }
    }

    @Test
    fun `a guest or a user without the permission is refused`() {
        // Both the guest (null) and a user with no granted permission get 403 on every admin call,
        // whether it reads or changes data.
        val id = json(importApp(app("rest-refused", "main.js" to "exports.rule = {};")).body())["id"].asText()
        inStore { XdUser.new { login = "rest-plain-user" } }
        for (user in listOf(null, "rest-plain-user")) {
            assertEquals(403, get("admin/apps", user).statusCode())
            assertEquals(403, get("admin/apps/$id/logs", user).statusCode())
            assertEquals(403, importApp(app("rest-refused-new"), user).statusCode())
            assertEquals(403, importApp(app("rest-refused", "other.js" to "exports.rule = {};"), user).statusCode())
            assertEquals(403, delete("admin/apps/$id", user).statusCode())
            assertEquals(403, post("admin/apps/restore/@jetbrains/rest-restore", "", user).statusCode())
            assertEquals(403, get("admin/scripts", user).statusCode())
            assertEquals(403, post("admin/scriptAccess/enable", "", user).statusCode())
        }
        // After the refused calls, the app still has only main and rest-refused-new does not
        // exist, so the refused calls wrote nothing.
        assertEquals(listOf("main"), json(get("admin/apps/$id?fields=pluggableObjects(name)").body())["pluggableObjects"].map { it["name"].asText() })
        assertEquals(404, get("admin/apps/rest-refused-new").statusCode())
    }

    @Test
    fun `a bad zip gives 400 with the module's message and writes nothing`() {
        // Asserts a 400 status and a body that contains the given message key or text.
        fun refused(zip: ByteArray, message: String) = importApp(zip).let {
            assertEquals(400, it.statusCode())
            assertTrue(it.body().contains(message), it.body())
        }
        // The refused cases are: no manifest, the name Rest Bad Name, a user app under @jetbrains,
        // settings that are not JSON, and a settings property of an unknown type.
        refused(zip(mapOf("main.js" to "exports.rule = {};")), "The app manifest.json is not found")
        refused(app("Rest Bad Name"), "App_name_is_invalid")
        refused(app("@jetbrains/rest-bad"), "User's workflow name can't start with [@jetbrains]")
        refused(app("rest-bad-settings", "settings.json" to "{broken"), "SettingsService.App_settings_declaration_error_prefix")
        refused(app("rest-bad-settings", "settings.json" to """{"type":"object","properties":{"a":{"type":"nonsense"}}}"""),
            "App_setting_type_nonsense_is_not_supported")
        // None of the refused imports left an app behind.
        assertEquals(emptyList(), names("admin/apps?fields=name&title=rest-bad"))

        // A refused update of an existing app leaves it unchanged: main.js still holds title
        // before.
        importApp(app("rest-bad-update", "main.js" to "exports.rule = { title: 'before' };"))
        refused(app("rest-bad-update", "main.js" to "exports.rule = { title: 'after' };", "settings.json" to "{broken"),
            "SettingsService.App_settings_declaration_error_prefix")
        assertEquals(listOf("exports.rule = { title: 'before' };"),
            json(get("admin/apps/rest-bad-update?fields=pluggableObjects(script(script))").body())["pluggableObjects"].map { it["script"]["script"].asText() })
    }
}
