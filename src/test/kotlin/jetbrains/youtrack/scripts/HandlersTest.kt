/*
 * Tests call app HTTP handlers on the test host and check what each handler sees. scopedApp
 * imports an app whose global.js and project.js declare endpoints in the global, user, issue,
 * article and project scopes; every handler answers through the shared reply function, which
 * echoes the request method and two settings. Tests create projects, issues and articles through
 * REST, attach the app to a project with an app configuration, then call paths of the form entity
 * path, extensionEndpoints, app name, script name, endpoint path. The ok and answer helpers assert
 * status 200 and parse the body as JSON.
 */
package jetbrains.youtrack.scripts

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.youtrack.scripts.TestHost.delete
import jetbrains.youtrack.scripts.TestHost.get
import jetbrains.youtrack.scripts.TestHost.importApp
import jetbrains.youtrack.scripts.TestHost.post
import jetbrains.youtrack.scripts.TestHost.zip
import java.net.http.HttpRequest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * HTTP handlers of apps on issues, articles, projects, users and globally, the app settings and entity extension
 * properties they read, and their log lines.
 */
class HandlersTest {
    private fun json(body: String): JsonNode = ObjectMapper().readTree(body)

    /**
     * Posts as root by default; the response body is the assertion message, so a failing status
     * shows the server's error text.
     */
    private fun ok(path: String, body: String, user: String? = "root"): JsonNode =
        post(path, body, user).let { assertEquals(200, it.statusCode(), it.body()); json(it.body()) }

    private fun answer(path: String, user: String? = "root"): JsonNode =
        get(path, user).let { assertEquals(200, it.statusCode(), it.body()); json(it.body()) }

    /**
     * JavaScript prepended to each script. Object.assign copies extra after the echoed fields, so
     * a handler's extra keys are added to method, greeting and local in one JSON reply.
     */
    private val reply = "function reply(ctx, extra) { ctx.response.json(Object.assign({ method: ctx.request.method, " +
        "greeting: ctx.settings.greeting, local: ctx.settings.local }, extra)); }\n"

    /**
     * The schema has greeting at the default scope, local marked x-scope PROJECT, and doc marked
     * x-entity BaseArticle. The function returns the app id from the import response, which the
     * tests use in admin paths.
     */
    private fun scopedApp(name: String) = importApp(zip(mapOf(
        "manifest.json" to """{"name":"$name","version":"1.0.0"}""",
        "settings.json" to """{"type":"object","properties":{"greeting":{"type":"string"},"local":{"type":"string","x-scope":"PROJECT"},"doc":{"type":"object","x-entity":"BaseArticle"}}}""",
        "global.js" to reply + """exports.httpHandler = { endpoints: [
            { method: 'GET', path: 'hello', handle: function (ctx) { reply(ctx, {}); } },
            { scope: 'user', method: 'GET', path: 'login', handle: function (ctx) { reply(ctx, { login: ctx.user.login }); } }] };""",
        "project.js" to reply + """exports.httpHandler = { endpoints: [
            { scope: 'issue', method: 'GET', path: 'x', handle: function (ctx) { reply(ctx, { summary: ctx.issue.summary, project: ctx.project.name }); } },
            { scope: 'issue', method: 'POST', path: 'x', handle: function (ctx) { ctx.issue.summary = ctx.request.json().summary; reply(ctx, {}); } },
            { scope: 'issue', method: 'PUT', path: 'x', handle: function (ctx) { reply(ctx, {}); } },
            { scope: 'issue', method: 'DELETE', path: 'x', handle: function (ctx) { reply(ctx, {}); } },
            { scope: 'article', method: 'GET', path: 'x', handle: function (ctx) { reply(ctx, { summary: ctx.article.summary }); } },
            { scope: 'project', method: 'GET', path: 'x', handle: function (ctx) { reply(ctx, { name: ctx.project.name }); } }] };"""
    ))).let { json(it.body())["id"].asText() }

    /**
     * Creates a project with the given short name; its issues are addressed as key-1 and its
     * articles as key-A-1 in the tests.
     */
    private fun newProject(key: String): String = ok("admin/projects?fields=id", """{"name":"$key project","shortName":"$key"}""")["id"].asText()

    @Test
    fun `a handler runs in its scope with its entity, for each method, once its app is attached to the issue's project`() {
        val app = scopedApp("scoped-handlers")
        val project = newProject("HS")
        ok("issues", """{"summary":"First","project":{"id":"$project"}}""")
        ok("articles", """{"summary":"Doc","project":{"id":"$project"}}""")
        // The script file name (project) and the endpoint path (x) are the last two segments.
        val endpoint = "issues/HS-1/extensionEndpoints/scoped-handlers/project/x"
        // Before the app is attached to the project, the issue endpoint answers 404.
        assertEquals(404, get(endpoint).statusCode())

        ok("admin/projects/HS/appConfigurations", """{"app":{"id":"$app"}}""")
        assertEquals("HS project", answer(endpoint)["project"].asText())
        // The POST handler sets the summary from the request JSON; the next GET reads "Changed",
        // so the change is kept after the request.
        ok(endpoint, """{"summary":"Changed"}""")
        assertEquals("Changed", answer(endpoint)["summary"].asText())
        // PUT and DELETE requests are built directly with an empty body; the reply's method field
        // shows that the handler for that method ran.
        for (method in listOf("PUT", "DELETE")) {
            val request = TestHost.request(endpoint).method(method, HttpRequest.BodyPublishers.noBody()).build()
            assertEquals(method, json(TestHost.send(request).body())["method"].asText())
        }
        assertEquals("Doc", answer("articles/HS-A-1/extensionEndpoints/scoped-handlers/project/x")["summary"].asText())
        assertEquals("HS project", answer("admin/projects/HS/extensionEndpoints/scoped-handlers/project/x")["name"].asText())
        // A user-scoped handler in global.js gets the user from the path as ctx.user.
        assertEquals("root", answer("users/root/extensionEndpoints/scoped-handlers/global/login")["login"].asText())
        assertEquals("GET", answer("extensionEndpoints/scoped-handlers/global/hello")["method"].asText())

        ok("users", """{"login":"handlers-outsider"}""")
        // A user created with only a login gets 404 on the same endpoint, and so does a request
        // with no user.
        assertEquals(404, get(endpoint, "handlers-outsider").statusCode())
        assertEquals(404, delete(endpoint, null).statusCode())
    }

    @Test
    fun `scripts read their app's settings, a project's own value before the global one, an entity setting takes a subtype of its type`() {
        val app = scopedApp("scoped-settings")
        val project = newProject("SS")
        ok("issues", """{"summary":"S","project":{"id":"$project"}}""")
        val article = ok("articles?fields=id", """{"summary":"Guide","project":{"id":"$project"}}""")["id"].asText()
        // globalSettings is a JSON string inside JSON; doc holds an article id although its schema
        // type is BaseArticle.
        ok("admin/apps/$app/globalConfig", """{"globalSettings":"{\"greeting\":\"global\",\"doc\":{\"id\":\"$article\"}}"}""")
        assertEquals("global", answer("extensionEndpoints/scoped-settings/global/hello")["greeting"].asText())

        val configuration = ok("admin/projects/SS/appConfigurations?fields=id", """{"app":{"id":"$app"}}""")["id"].asText()
        val endpoint = "issues/SS-1/extensionEndpoints/scoped-settings/project/x"
        // With no project settings saved, the project handler falls back to the global greeting.
        assertEquals("global", answer(endpoint)["greeting"].asText())
        ok("admin/projects/SS/appConfigurations/$configuration", """{"projectSettings":"{\"greeting\":\"own\",\"local\":\"here\"}"}""")
        assertEquals(listOf("own", "here"), answer(endpoint).let { listOf(it["greeting"].asText(), it["local"].asText()) })
        // The project's own greeting does not leak into the global handler.
        assertEquals("global", answer("extensionEndpoints/scoped-settings/global/hello")["greeting"].asText())
    }

    @Test
    fun `a handler keeps an issue's extension property, finds issues by it, and its log lines are its app's`() {
        // count increments the Issue extension property and logs it, DELETE sets it to null, and
        // find looks up issues by the value, passing null when the parameter is empty.
        val app = importApp(zip(mapOf(
            "manifest.json" to """{"name":"counter-app","version":"1.0.0"}""",
            "entity-extensions.json" to """{"entityTypeExtensions":[{"entityType":"Issue","properties":{"counter":{"type":"integer"}}}]}""",
            "count.js" to """exports.httpHandler = { endpoints: [
                { scope: 'issue', method: 'POST', path: 'count', handle: function (ctx) {
                    var p = ctx.issue.extensionProperties; p.counter = (p.counter || 0) + 1;
                    console.log('counted ' + p.counter); ctx.response.json({ counter: p.counter }); } },
                { scope: 'issue', method: 'DELETE', path: 'count', handle: function (ctx) { ctx.issue.extensionProperties.counter = null; } },
                { scope: 'issue', method: 'GET', path: 'find', handle: function (ctx) {
                    var value = ctx.request.getParameter('value');
                    var found = Java.type('jetbrains.youtrack.scripts.wrappers.PersistentEntityWrapper')
                        .invokeStatic('Issue', 'findByExtensionProperties', { counter: value ? Number(value) : null });
                    var summaries = []; for (var it = found.iterator(); it.hasNext();) summaries.push(String(it.next().get('summary')));
                    ctx.response.json({ found: summaries }); } }] };"""
        ))).let { json(it.body())["id"].asText() }
        val project = newProject("EP")
        listOf("A", "B", "C").forEach { ok("issues", """{"summary":"$it","project":{"id":"$project"}}""") }
        ok("admin/projects/EP/appConfigurations", """{"app":{"id":"$app"}}""")

        // The script is named count and its endpoint path is count, hence the repeated segment.
        val count = { issue: String -> ok("issues/$issue/extensionEndpoints/counter-app/count/count", "{}")["counter"].asInt() }
        // EP-1 counts to 1 then 2, while EP-2 starts at 1 because each issue keeps its own value.
        assertEquals(listOf(1, 2, 1), listOf(count("EP-1"), count("EP-1"), count("EP-2")))
        val find = { value: String -> answer("issues/EP-1/extensionEndpoints/counter-app/count/find?value=$value")["found"].map { it.asText() } }
        // Only EP-1, summary A, has counter 2.
        assertEquals(listOf("A"), find("2"))
        // An empty value searches for null: C was never counted, while A and B hold values.
        find("").let { assertTrue("C" in it && "A" !in it && "B" !in it, it.toString()) }
        // The console.log output of the second count appears in the app's log.
        assertTrue(get("admin/apps/$app/logs").body().contains("counted 2"))
        assertEquals(200, delete("issues/EP-2/extensionEndpoints/counter-app/count/count").statusCode())
        // After EP-2's counter is cleared, B also matches null, while A still holds 2.
        find("").let { assertTrue("B" in it && "A" !in it, it.toString()) }
        // Counting restarts at 1 because (null || 0) + 1 gives 1.
        assertEquals(1, count("EP-2"))
    }
}
