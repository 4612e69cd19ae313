/*
 * Exercises the scripting runtime end to end: apps are imported as zips, their JavaScript modules
 * run behind extension endpoints over HTTP, and the registry of loaded pluggable objects is
 * inspected inside store transactions. The companion builds shared fixtures. issueId lazily
 * creates project RT and its first issue once, and attach reads it before attaching an app to RT.
 * globalHandler is one module reused by several apps: an echo of the user's login, an endless loop
 * for the time limit, and a Java.type call used by the class shutter test. App names differ per
 * test because all tests share one running program.
 */
package jetbrains.youtrack.scripts

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.simple.common.stringFieldType
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.core.app.XdWidget
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.scripts.TestHost.get
import jetbrains.youtrack.scripts.TestHost.importApp
import jetbrains.youtrack.scripts.TestHost.post
import jetbrains.youtrack.scripts.TestHost.zip
import jetbrains.youtrack.scripts.http.HttpInvocationHandlers
import jetbrains.youtrack.scripts.model.loadedPluggableObjectsLocal
import kotlinx.dnq.query.toList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Running apps' JavaScript: evaluation, the registry of loaded objects, the scripting API and the sandbox. */
class ScriptsRuntimeTest {
    companion object {
        /**
         * Runs the block in a transaction of the shared host's store and returns its result.
         */
        private fun <T> inStore(block: () -> T): T = TestHost.host.store.transactional { block() }

        /** Project RT with a string field Note, and its issue RT-1 (a new project gets a dashboard of predefined widgets). */
        private val issueId: String by lazy {
            // Each widget app is imported only when its widget isn't found in the store, so the
            // project's dashboard can be made whether or not an earlier test already imported
            // them.
            listOf("project-team-dashboard-widgets" to "hub-project-team-widget", "issue-dashboard-widgets" to "youtrack-issues-list").forEach { (app, key) ->
                if (inStore { XdWidget.find(app, key) } == null) {
                    importApp(zip(mapOf("widgets/w/index.html" to "<html/>",
                        "widgets/w/settings.json" to """{"type":"object","properties":{"customWidgetConfig":{"type":"string"}}}""",
                        "manifest.json" to """{"name":"$app","version":"1.0.0","widgets":[{"key":"$key","indexPath":"w/index.html",
                            "extensionPoint":"DASHBOARD_WIDGET","settingsSchemaPath":"w/settings.json"}]}""")))
                }
            }
            inStore {
                // The project, its Note field and the issue are all made in one transaction, with
                // the field attached to the project before the issue sets it.
                val project = XdProject.new { name = "Runtime project"; shortName = "RT" }
                val note = XdCustomFieldPrototype.findOrCreate("Note", stringFieldType)
                note.findOrCreateProjectCustomField(project)
                XdIssue.new(XdUser.root, project) {
                    // The first number of the new project; the read endpoint test expects the
                    // readable id to be RT-1.
                    numberInProject = project.nextIssueNumber()
                    summary = "first"
                    // Inside the builder, this is the new issue, so the Note value is written on
                    // it.
                    note.setValue(this, "n1")
                }.idReadable
            }
        }

        /**
         * The import response is returned unchecked; callers assert its status where it matters.
         */
        private fun app(name: String, vararg modules: Pair<String, String>) =
            importApp(zip(mapOf("manifest.json" to """{"name":"$name","version":"1.0.0"}""") + modules))

        /**
         * Takes the first "id" string value in the body; !! throws when there is none, as after a
         * failed import.
         */
        private fun appId(response: java.net.http.HttpResponse<String>) = Regex("\"id\":\"([^\"]+)\"").find(response.body())!!.groupValues[1]

        /** Attaches the imported app to project RT over REST. */
        private fun attach(imported: java.net.http.HttpResponse<String>) {
            // Reading the lazy value makes sure project RT exists before the attach call names it.
            issueId
            assertEquals(200, post("admin/projects/RT/appConfigurations", """{"app":{"id":"${appId(imported)}"}}""").statusCode())
        }

        /**
         * The login endpoint is user-scoped and echoes the caller's login, and the loop endpoint
         * never returns on its own. The java endpoint always resolves org.joda.time.DateTime. It
         * writes "allowed" only when no class parameter is given; otherwise it also resolves the
         * named class.
         */
        private val globalHandler = "global.js" to """exports.httpHandler = { endpoints: [
            { scope: 'user', method: 'GET', path: 'login', handle: function(ctx) { ctx.response.json({login: ctx.user.login}); } },
            { scope: 'global', method: 'GET', path: 'loop', handle: function(ctx) { while (true) {} } },
            { scope: 'global', method: 'GET', path: 'java', handle: function(ctx) {
                var allowed = Java.type('org.joda.time.DateTime');
                ctx.response.text(ctx.request.getParameter('class') ? Java.type(ctx.request.getParameter('class')) : 'allowed');
            } }
        ] };"""
    }

    @Test
    fun `an imported app's modules become pluggable objects in the registry, attached ones applicable in the project`() {
        // Creates RT before the import, so the registry checks run against an existing project.
        issueId
        val imported = app("rt-registry", "handler.js" to "exports.httpHandler = { endpoints: [{ method: 'GET', scope: 'issue', path: 'a', handle: function(ctx) {} }] };",
            "lib.js" to "exports.answer = 42;")
        assertEquals(201, imported.statusCode(), imported.body())
        // Each module becomes a pluggable object named after its file: the one exporting
        // httpHandler an HttpHandlerPluggableObject, the plain library a
        // MiscellaneousPluggableObject, in that order.
        assertTrue(get("admin/apps?fields=name,pluggableObjects(name)").body()
            .contains(""""name":"rt-registry","pluggableObjects":[{"${'$'}type":"HttpHandlerPluggableObject","name":"handler"},{"${'$'}type":"MiscellaneousPluggableObject","name":"lib"}]"""))
        inStore {
            // Looked up by the app/module full name; the same loaded object must be among the
            // handlers available overall.
            val handler = loadedPluggableObjectsLocal.getScriptingObject(XdPluginEntry.findByFullName("rt-registry/handler")!!)
            assertTrue(handler in loadedPluggableObjectsLocal.getAvailableObjects<HttpInvocationHandlers>())
            // Compared by identity: before the app is attached, none of RT's applicable handlers
            // is this loaded object.
            assertTrue(loadedPluggableObjectsLocal.getAttachedApplicableObjects<HttpInvocationHandlers>(XdProject.findByKey("RT")!!).none { it === handler })
        }

        // Attaching makes the handler applicable in RT, which the check below finds by its full
        // name.
        attach(imported)
        inStore {
            assertTrue("rt-registry/handler" in
                loadedPluggableObjectsLocal.getAttachedApplicableObjects<HttpInvocationHandlers>(XdProject.findByKey("RT")!!).map { it.fqName })
        }
    }

    @Test
    fun `a script reads and writes host entities through the wrappers and calls extension methods`() {
        // The read endpoint returns wrapped issue fields, including the custom Note, and calls
        // isVisibleTo; the write endpoint sets the summary from the request body, sets Note to n2,
        // and answers 202.
        val imported = app("rt-api", "issue.js" to """exports.httpHandler = { endpoints: [
            { scope: 'issue', method: 'GET', path: 'read', handle: function(ctx) {
                var issue = ctx.issue;
                ctx.response.json({summary: issue.summary, note: issue.fields.Note, project: issue.project.name, id: issue.id,
                    reporter: issue.reporter.login, visible: issue.isVisibleTo(issue.reporter)});
            } },
            { scope: 'issue', method: 'POST', path: 'write', handle: function(ctx) {
                ctx.issue.summary = ctx.request.json().summary;
                ctx.issue.fields.Note = 'n2';
                ctx.response.code = 202;
            } },
            { scope: 'project', method: 'GET', path: 'name', handle: function(ctx) { ctx.response.text(ctx.project.name); } }
        ] };""", globalHandler)
        attach(imported)

        // The expected JSON keeps the key order in which the script built the object.
        assertEquals("""{"summary":"first","note":"n1","project":"Runtime project","id":"RT-1","reporter":"root","visible":true}""",
            get("issues/$issueId/extensionEndpoints/rt-api/issue/read").body())
        assertEquals(202, post("issues/$issueId/extensionEndpoints/rt-api/issue/write", """{"summary":"second"}""").statusCode())
        // The write reached the store: the issue is found by its readable id, and its summary and
        // Note are compared as a pair.
        inStore {
            val issue = XdIssue.all().toList().first { it.idReadable == issueId }
            assertEquals("second" to "n2", issue.summary to XdCustomFieldPrototype.findOrCreate("Note", stringFieldType).getValue(issue))
        }
        // Endpoint paths are the scope's prefix (an issue, admin/projects/RT, users/root or none),
        // then extensionEndpoints, the app name, the module name and the endpoint path.
        assertEquals("Runtime project", get("admin/projects/RT/extensionEndpoints/rt-api/issue/name").body())
        assertEquals("""{"login":"root"}""", get("users/root/extensionEndpoints/rt-api/global/login").body())
    }

    @Test
    fun `the scripting type model is built from the API annotations`() {
        // Looks for pretty-printed entries, with spaces around the colon, for each of the four
        // types.
        val types = get("scripting.json").body()
        listOf("Issue", "Project", "User", "UserGroup").forEach { assertTrue(types.contains(""""name" : "$it""""), it) }
    }

    @Test
    fun `a module that does not parse or throws fails with its own error and leaves the other apps working`() {
        // Imported first, so the end of the test can show that the failed imports left this app
        // working.
        app("rt-ok", globalHandler)
        // A module that doesn't parse fails the whole import with 400, and the error names the
        // module as app/module.
        val unparsable = app("rt-parse", "good.js" to "exports.a = 1;", "bad.js" to "exports.x = ;")
        assertEquals(400, unparsable.statusCode())
        assertTrue(unparsable.body().contains("rt-parse/bad") && unparsable.body().contains("SyntaxError"), unparsable.body())
        val throwing = app("rt-throw", "good.js" to "exports.a = 1;", "boom.js" to "throw new Error('boom in module');")
        assertEquals(400, throwing.statusCode())
        assertTrue(throwing.body().contains("rt-throw/boom") && throwing.body().contains("boom in module"), throwing.body())
        // The module that loaded fine isn't named in the error of the throwing one.
        assertTrue(!throwing.body().contains("rt-throw/good"), throwing.body())

        val apps = get("admin/apps?fields=name").body()
        // Neither failed app was installed.
        assertTrue(apps.contains("rt-ok") && !apps.contains("rt-parse") && !apps.contains("rt-throw"), apps)
        assertEquals("allowed", get("extensionEndpoints/rt-ok/global/java").body())
    }

    @Test
    fun `a script past its time limit is stopped by the watchdog`() {
        app("rt-time", globalHandler)
        // Lowers the time limit to 1000 for this call only; finally clears it, so later tests run
        // with the default.
        System.setProperty("youtrack.workflow.timeout", "1000")
        try {
            val start = System.currentTimeMillis()
            val stopped = get("extensionEndpoints/rt-time/global/loop")
            // Any error status passes, as long as the call returns within 10 seconds of the start.
            assertTrue(stopped.statusCode() >= 400 && System.currentTimeMillis() - start < 10_000, stopped.body())
        } finally {
            System.clearProperty("youtrack.workflow.timeout")
        }
        // the cancelled context may be handed out once more before the watchdog's invalidation takes it out of the pool
        assertTrue(TestHost.waitFor { get("extensionEndpoints/rt-time/global/java").body() == "allowed" })
    }

    @Test
    fun `a script may reach only the Java classes the class shutter allows`() {
        app("rt-java", globalHandler)
        // With no class parameter, only DateTime is resolved, and the class shutter allows it.
        assertEquals("allowed", get("extensionEndpoints/rt-java/global/java").body())
        val refused = get("extensionEndpoints/rt-java/global/java?class=java.io.File")
        // Resolving java.io.File fails, and the error names the class.
        assertTrue(refused.statusCode() >= 400 && refused.body().contains("java.io.File"), refused.body())
    }
}
