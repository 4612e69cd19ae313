/*
 * Checks the dashboard endpoints end to end over HTTP against the running host: the dashboards
 * that come predefined, what a user does with his own dashboards, who may read or change one, and
 * widgets embedded with settings checked against an app's schema. Requests go through the TestHost
 * helpers, and ok asserts status 200 before parsing the reply. Each test makes its own users,
 * dashboards, project and app under names that no other test here uses.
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

/** Dashboards and the widgets embedded in them, through the started program. */
class DashboardsTest {
    /**
     * A new ObjectMapper parses each body into a tree that the tests index by field name.
     */
    private fun json(body: String): JsonNode = ObjectMapper().readTree(body)

    /**
     * Posts as the given user, root unless told otherwise, and fails with the reply body as the
     * message when the status is not 200.
     */
    private fun ok(path: String, body: String, user: String? = "root"): JsonNode =
        post(path, body, user).let { assertEquals(200, it.statusCode(), it.body()); json(it.body()) }

    /**
     * Root creates the user, and only the new id is kept from the reply.
     */
    private fun newUser(login: String) = ok("users?fields=id", """{"login":"$login"}""")["id"].asText()

    /**
     * Posted as the given user, so that user owns the new dashboard.
     */
    private fun newDashboard(name: String, user: String) = ok("dashboards?fields=id", """{"name":"$name"}""", user)["id"].asText()

    /**
     * Expects the reply to be a JSON array and keeps each element's name in the order the endpoint
     * returns them.
     */
    private fun names(path: String, user: String) = json(get(path, user).body()).map { it["name"].asText() }

    /**
     * Keeps the embedded widgets in dashboard order, so a list comparison also checks their order.
     */
    private fun widgetKeys(node: JsonNode) = node["widgets"].map { it["widget"]["key"].asText() }

    @Test
    fun `the predefined widgets make the default dashboards of root, guest, a new user and a new project`() {
        // Read with get's default user, which must see other users' dashboards for both root's and
        // guest's to be found.
        val all = json(get("dashboards?fields=owner(login),widgets(widget(key))").body())
        assertEquals(listOf("youtrack-issues-list", "quick-notes"), widgetKeys(all.first { it["owner"]["login"].asText() == "root" }))
        assertTrue(all.any { it["owner"]["login"].asText() == "guest" })

        newUser("dash-new")
        // single() requires a new user to start with exactly one dashboard.
        val own = json(get("dashboards?fields=pinned,widgets(widget(key))", "dash-new").body()).single()
        assertEquals(listOf("youtrack-issues-list", "quick-notes"), widgetKeys(own))
        assertTrue(own["pinned"].asBoolean())

        ok("admin/projects", """{"name":"Dashboards","shortName":"DASH"}""")
        // A project gets its own dashboard as soon as root creates it.
        val project = json(get("admin/projects/DASH/dashboard?fields=widgets(widget(key),settings)").body())
        assertEquals(listOf("hub-project-team-widget", "youtrack-issues-list"), widgetKeys(project))
        // Index 1 is the issues list, whose settings carry the project's name in braces, as in
        // "project: {Dashboards}".
        assertTrue(project["widgets"][1]["settings"].asText().contains("project: {Dashboards}"))
    }

    @Test
    fun `a user makes, renames, pins, lists, orders and deletes his dashboards`() {
        newUser("dash-owner")
        val id = newDashboard("Sprint", "dash-owner")
        newDashboard("Backlog", "dash-owner")
        ok("dashboards/$id", """{"name":"Sprint 2"}""", "dash-owner")
        ok("dashboards/$id/pin", """{"pinned":true}""", "dash-owner")

        // The lowercase query "sprint" matches "Sprint 2" but neither Backlog nor the default
        // dashboard.
        assertEquals(listOf("Sprint 2"), names("dashboards?fields=name&query=sprint", "dash-owner"))
        // The default dashboard is pinned from the start, so it is listed next to the one pinned
        // here, and it appears under the name the endpoint returns for it.
        assertEquals(listOf("Sprint 2", "XdDefaultUserDashboard.My_Dashboard"), names("dashboards?fields=name&pinned=true&sort=true", "dash-owner"))
        assertEquals(listOf("Backlog"), names("dashboards?fields=name&pinned=false", "dash-owner"))
        ok("dashboards/$id/pin", """{"pinned":false}""", "dash-owner")
        // After unpinning, both unpinned dashboards are listed, with Backlog before Sprint 2.
        assertEquals(listOf("Backlog", "Sprint 2"), names("dashboards?fields=name&pinned=false&sort=true", "dash-owner"))

        // Built by hand with explicit JSON headers, and the body names only the dashboard that
        // moved.
        val order = TestHost.request("dashboards/dashboardSortOrder", "dash-owner").header("Content-Type", "application/json")
            .header("Accept", "application/json").POST(HttpRequest.BodyPublishers.ofString("""{"moved":{"id":"$id"}}""")).build()
        assertEquals(200, TestHost.send(order).statusCode())

        // A delete answers 204 with no body, so the owner reading the dashboard afterwards gets
        // 404.
        assertEquals(204, delete("dashboards/$id", "dash-owner").statusCode())
        assertEquals(404, get("dashboards/$id", "dash-owner").statusCode())
    }

    @Test
    fun `a dashboard is read by its owner, those it is shared with and admins, and changed by its owner only`() {
        newUser("dash-author")
        val readerId = newUser("dash-reader")
        val id = newDashboard("Private", "dash-author")
        // A dashboard that is not shared with a user answers 404 to that user, not 403.
        assertEquals(404, get("dashboards/$id", "dash-reader").statusCode())
        // With a null user the create is refused with 403.
        assertEquals(403, post("dashboards?fields=id", """{"name":"Guest's"}""", null).statusCode())

        // Root sets the read sharing to the reader's id through the same update endpoint the owner
        // uses for renaming.
        ok("dashboards/$id", """{"readSharingSettings":{"permittedUsers":[{"id":"$readerId"}]}}""")
        assertEquals(listOf("Private"), names("dashboards?fields=name&query=Private", "dash-reader"))
        // Read sharing lets the reader find the dashboard but not rename it.
        assertEquals(403, post("dashboards/$id", """{"name":"Taken"}""", "dash-reader").statusCode())
        // also() creates the third user before its login is passed, and a user who cannot read the
        // dashboard gets 404 on delete.
        assertEquals(404, delete("dashboards/$id", "dash-other".also { newUser(it) }).statusCode())

        // get's default user sees the guest's dashboard, but the reader, to whom it was never
        // shared, does not.
        assertTrue(json(get("dashboards?fields=owner(login)").body()).any { it["owner"]["login"].asText() == "guest" })
        assertTrue(json(get("dashboards?fields=owner(login)", "dash-reader").body()).none { it["owner"]["login"].asText() == "guest" })
    }

    @Test
    fun `a dashboard embeds a widget of an app with settings that its schema checks`() {
        // limit must be an integer of at least 1, so 0 and -1 are refused below.
        val schema = """{"type":"object","properties":{"limit":{"type":"integer","minimum":1}}}"""
        // indexPath and settingsSchemaPath are written relative to the widgets/ folder of the zip.
        importApp(zip(mapOf("manifest.json" to """{"name":"dash-counter","version":"1.0.0","widgets":[{"key":"counter",""" +
            """"indexPath":"counter/index.html","extensionPoint":"DASHBOARD_WIDGET","settingsSchemaPath":"counter/settings.json"}]}""",
            "widgets/counter/index.html" to "<html/>", "widgets/counter/settings.json" to schema)))
        val widget = json(get("admin/widgets/general?fields=id,key,appName").body()).first { it["appName"].asText() == "dash-counter" }
        assertEquals("counter", json(get("admin/widgets/general/${widget["id"].asText()}?fields=key").body())["key"].asText())

        newUser("dash-widgets")
        val id = newDashboard("Widgets", "dash-widgets")
        // A fragment without braces, reused by both embedding posts. The settings are a JSON
        // string inside the JSON body, so their quotes are escaped.
        val embedding = """"key":"c1","widget":{"id":"${widget["id"].asText()}"},"x":0,"y":0,"width":2,"height":2"""
        // limit 0 breaks the schema's minimum of 1, so the embedding is refused with 400.
        assertEquals(400, post("dashboards/$id/widgets", """{$embedding,"settings":"{\"limit\":0}"}""", "dash-widgets").statusCode())
        val embeddingId = ok("dashboards/$id/widgets?fields=id", """{$embedding,"settings":"{\"limit\":3}"}""", "dash-widgets")["id"].asText()
        ok("dashboards/$id/widgets/$embeddingId", """{"settings":"{\"limit\":7}"}""", "dash-widgets")
        // An update is checked against the same schema, and -1 is refused.
        assertEquals(400, post("dashboards/$id/widgets/$embeddingId", """{"settings":"{\"limit\":-1}"}""", "dash-widgets").statusCode())

        val settings = json(get("dashboards/$id?fields=widgets(settings)", "dash-widgets").body())["widgets"].single()["settings"]
        // The refused update left the stored value at 7, the last accepted one.
        assertEquals(7, json(settings.asText())["limit"].asInt())
    }
}
