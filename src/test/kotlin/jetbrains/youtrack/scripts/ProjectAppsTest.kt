/*
 * Drives the project app endpoints over HTTP against the shared TestHost, and checks the stored
 * entities through transactions on its store. Each test creates its own project with attached,
 * which imports an app and attaches it. That app's handler.js exports a project-scoped endpoint
 * and the given requirements, and attached returns the configuration id that later calls use.
 * Requirements naming a user group, issue tag or user that doesn't exist show up as problems of
 * the project's pluggable object usage, each with fixes that depend on the caller's permissions.
 * Keys, app names and logins differ per test because all tests share one running program.
 */
package jetbrains.youtrack.scripts

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdAssignedRole
import jetbrains.youtrack.core.persistent.user.XdGlobalScope
import jetbrains.youtrack.core.persistent.user.XdProjectScope
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.scripts.TestHost.delete
import jetbrains.youtrack.scripts.TestHost.get
import jetbrains.youtrack.scripts.TestHost.importApp
import jetbrains.youtrack.scripts.TestHost.post
import jetbrains.youtrack.scripts.TestHost.zip
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.first
import kotlinx.dnq.query.isNotEmpty
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Apps in projects (attached, configured, detached) and the problems of their requirements with their quick fixes. */
class ProjectAppsTest {
    /**
     * Lookups on the returned tree give null for an absent field or index, so a wrong path fails
     * with a NullPointerException rather than an assertion message.
     */
    private fun json(body: String): JsonNode = ObjectMapper().readTree(body)

    /**
     * Runs the block in a transaction of the host's store and returns its result; used for
     * entities the REST calls don't create or show.
     */
    private fun <T> inStore(block: () -> T): T = TestHost.host.store.transactional { block() }

    /** A new project and an app attached to it, with a handler that has the requirements; the configuration's id. */
    private fun attached(key: String, app: String, requirements: String, vararg files: Pair<String, String>): String {
        // The key serves as both name and short name; the response isn't checked, so a clash shows
        // up only in later calls.
        post("admin/projects", """{"name":"$key","shortName":"$key"}""")
        // The requirements text is pasted verbatim inside braces, so an empty string gives an app
        // with no requirements.
        val handler = "exports.httpHandler = { endpoints: [{ scope: 'project', method: 'GET', path: 'x', handle: function(ctx) {} }]," +
            " requirements: {$requirements} };"
        // The extra files are added last, so one with the path manifest.json or handler.js
        // replaces the default.
        val files = mapOf("manifest.json" to """{"name":"$app","version":"1.0.0"}""", "handler.js" to handler) + files
        val appId = json(importApp(zip(files)).body())["id"].asText()
        // The app id comes from the import response; fields=id makes the attach answer carry the
        // new configuration's id.
        return json(post("admin/projects/$key/appConfigurations?fields=id", """{"app":{"id":"$appId"}}""").body())["id"].asText()
    }

    /**
     * Reads only element 0, the first usage of the project; the apps here have handler.js as their
     * only script module.
     */
    private fun problems(key: String, user: String = "root") =
        json(get("admin/projects/$key/pluggableObjectUsages?fields=id,problems(id,message,fixes)", user).body())[0]

    companion object {
        /**
         * One requirement each for a user group, an issue tag and a user, none of which exists
         * beforehand; the tests count on exactly three problems.
         */
        const val REQUIREMENTS = "Reviewers: { type: { \$type: 'UserGroup' }, name: 'pa-reviewers' }, " +
            "Urgent: { type: { \$type: 'IssueTag' }, name: 'pa-urgent' }, Boss: { type: { \$type: 'User' }, login: 'pa-boss' }"
    }

    @Test
    fun `an app is attached to a project, listed with the filters of apps, configured, disabled and detached`() {
        // A required project-scoped integer limit of at least 1, so posting 0 below is refused
        // with 400.
        val settings = """{"type":"object","properties":{"limit":{"type":"integer","minimum":1,"x-scope":"PROJECT"}},"required":["limit"]}"""
        val id = attached("PA1", "project-apps-a", "", "settings.json" to settings)
        val configs = "admin/projects/PA1/appConfigurations"
        fun apps(query: String) = json(get("$configs?fields=app(name)&$query").body()).map { it["app"]["name"].asText() }
        // The title fragment, the http tag and the custom flag all match this app, while
        // tags=widget matches nothing.
        assertEquals(listOf("project-apps-a"), apps("title=apps-a&tags=http&isCustom=true"))
        assertEquals(emptyList(), apps("tags=widget"))

        assertEquals(400, post("$configs/$id", """{"projectSettings":"{\"limit\":0}"}""").statusCode())
        // One post both sets the settings and disables the configuration; projectSettings travels
        // as a JSON string, not as an object.
        val configured = json(post("$configs/$id?fields=projectSettings,enabled", """{"projectSettings":"{\"limit\":5}","enabled":false}""").body())
        assertEquals("""{"limit":5}""", configured["projectSettings"].asText())
        assertEquals(false, configured["enabled"].asBoolean())
        assertEquals("PA1", json(get("admin/apps/project-apps-a/usages?fields=project(shortName)").body())[0]["project"]["shortName"].asText())
        assertEquals("handler", json(get("admin/projects/PA1/pluggableObjectUsages?fields=pluggableObject(name)").body())[0]["pluggableObject"]["name"].asText())
        // The app has no widgets, so the project lists no widget configurations.
        assertEquals(0, json(get("admin/projects/PA1/widgetConfigs").body()).size())

        // Detaching removes the configuration, but the app stays installed with its handler
        // module, as the next two checks show.
        assertEquals(204, delete("$configs/$id").statusCode())
        assertEquals(emptyList(), apps(""))
        assertEquals("handler", json(get("admin/apps/project-apps-a?fields=pluggableObjects(name)").body())["pluggableObjects"][0]["name"].asText())
    }

    @Test
    fun `a missing requirement is a problem with its fixes, and a posted fix makes what is missing`() {
        attached("PA2", "project-apps-b", REQUIREMENTS)
        val usage = problems("PA2")
        // Each of the three problems offers root exactly one fix.
        assertEquals(3, usage["problems"].count { it["fixes"].size() == 1 })

        // Collects the ids of every problem except the missing user's into a JSON list; posting
        // them on the usage applies their fixes.
        val fixed = usage["problems"].filter { !it["message"].asText().startsWith("NoSuchUserProblem") }.joinToString(",") { """{"id":${it["id"]}}""" }
        val left = json(post("admin/projects/PA2/pluggableObjectUsages/${usage["id"].asText()}?fields=problems(message)", """{"problems":[$fixed]}""").body())
        // Only the user problem is left, and its message names the missing login.
        assertEquals(listOf("NoSuchUserProblem.Create_User_with_Login_pa-boss"), left["problems"].map { it["message"].asText() })
        // Applying the fixes created the group and the tag in the store.
        assertTrue(inStore { XdUserGroup.find("pa-reviewers") != null && XdIssueTag.filter { it.name eq "pa-urgent" }.isNotEmpty() })
    }

    @Test
    fun `a project editor lists the configurations without the fixes he may not apply, a reader is refused, an app reader may not change them`() {
        val id = attached("PA3", "project-apps-c", REQUIREMENTS)
        inStore {
            // Gives pa-editor and pa-reader project roles scoped to PA3 alone, and gives
            // pa-app-reader a global role.
            val scope = XdProjectScope.getOrCreate(XdProject.filter { it.shortName eq "PA3" }.first())
            listOf("pa-editor" to listOf(Permission.READ_PROJECT, Permission.UPDATE_PROJECT), "pa-reader" to listOf(Permission.READ_PROJECT))
                .forEach { (login, permissions) ->
                    val role = XdRole.new { name = login }.apply { permissions.forEach { addPermission(it) } }
                    // Inside the user builder, this.login is the new user's field and the bare
                    // login is the destructured parameter.
                    XdAssignedRole.new { holder = XdUser.new { this.login = login }; this.role = role; this.scope = scope }
                }
            val appReader = XdRole.new { name = "pa-app-reader" }.apply { addPermission(Permission.READ_PROJECT); addPermission(Permission.ADMIN_READ_APP) }
            // Scoped globally, so READ_PROJECT and ADMIN_READ_APP hold in every project.
            XdAssignedRole.new { holder = XdUser.new { login = "pa-app-reader" }; role = appReader; this.scope = XdGlobalScope.get() }
        }
        assertEquals("project-apps-c", json(get("admin/projects/PA3/appConfigurations?fields=app(name)", "pa-editor").body())[0]["app"]["name"].asText())
        // The editor sees the same three problems, but with no fixes offered.
        assertEquals(listOf(0, 0, 0), problems("PA3", "pa-editor")["problems"].map { it["fixes"].size() })
        // READ_PROJECT alone isn't enough to list a project's configurations.
        assertEquals(403, get("admin/projects/PA3/appConfigurations", "pa-reader").statusCode())
        // Changing an app's usage is refused even with ADMIN_READ_APP and READ_PROJECT.
        assertEquals(403, post("admin/apps/project-apps-c/usages/$id", """{"enabled":false}""", "pa-app-reader").statusCode())
    }
}
