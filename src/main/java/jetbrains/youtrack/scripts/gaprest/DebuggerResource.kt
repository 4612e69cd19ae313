/*
 * Serves a JSON endpoint that gives the logged-in user a fresh token for attaching DevTools to the
 * GraalVM script debugger. Each GET first runs assertAccess, then makes a random token and records
 * it in the per-user debug properties map. It then returns a one-element JSON array describing the
 * debug target. The websocket scheme follows whether the current request is secure, and the host
 * comes from the configured base URL.
 */
package jetbrains.youtrack.scripts.gaprest

import com.oracle.truffle.tools.utils.json.JSONArray
import com.oracle.truffle.tools.utils.json.JSONObject

import java.util.UUID

import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.Response

import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.youtrack.api.features.FeatureFlag
import jetbrains.youtrack.core.isYoutrackHosted
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.scripts.debug.UsersDebugProperties
import jetbrains.youtrack.scripts.debug.userDebugPropertiesMap
import jetbrains.youtrack.scripts.debug.userDebugSessionMap
import jetbrains.youtrack.spring.controller.BaseApplication
import jetbrains.youtrack.spring.runtime.ServiceLocator

import mu.KLogging

import org.springframework.stereotype.Component

@Component
@Path("/debug/scripts")
@Produces("application/json")
class DebuggerResource : Resource<Entity> {

    companion object : KLogging() {
        /**
         * The DevTools URL appends ws= or wss=, then the host, /debug/ and the token to this
         * prefix.
         */
        const val devToolsPrefix = "devtools://devtools/bundled/js_app.html?"
    }

    private val websocketPrefix: String
        get() = if (BaseApplication.getRequest()!!.isSecure) "wss://" else "ws://"

    @GET
    @Path("/json")
    @Produces("application/json")
    fun getDebuggerInfoJson(): Response {
        assertAccess()
        val token = generateSecureToken()
        // With an active session, only the token in the existing properties entry is replaced, and
        // nothing changes if that entry is absent. Otherwise a new properties object holding the
        // token is stored.
        if (userDebugSessionMap.get(loggedInUser) != null) {
            userDebugPropertiesMap.get(loggedInUser)?.token = token
        } else {
            userDebugPropertiesMap.put(loggedInUser, UsersDebugProperties().apply { this.token = token })
        }
        // Only the last four characters of the token are written to the security log.
        XdIssue.securityLogger.debug(
            "Token ****${
                token.takeLast(4)
            } was generated for the user ${loggedInUser.xdId} " +
                "and removed from the map. Map size is ${userDebugPropertiesMap.size}"
        )
        val json = JSONArray()
        val info = constructDebuggerInfoFields(secureToken = token)
        json.put(info)

        // The no-cache headers keep this token-bearing response out of browser and proxy caches.
        return Response.ok(json.toString(), "application/json")
            .header("Cache-Control", "no-cache,no-store,must-revalidate")
            .header("Pragma", "no-cache").build()
    }

    private fun constructDebuggerInfoFields(secureToken: String): JSONObject {
        val info = JSONObject()
        info.put("description", "GraalVM")
        val scheme = websocketPrefix.replace("://", "=")
        val host = xdNotificationsConfig.baseUrl?.split("://")?.last()
        info.put("devtoolsFrontendUrl", "${devToolsPrefix}${scheme}${host}/debug/$secureToken")
        // The same token serves as the target id and as the last segment of the websocket
        // endpoint.
        info.put("id", secureToken)
        info.put("title", "YouTrack")
        info.put("type", "node")
        info.put("webSocketDebuggerEndpoint", "/debug/$secureToken")
        info.put("websocketPrefix", websocketPrefix)
        return info
    }

    /**
     * Checks run in a fixed order: hosted instances always get 404, then users without permission
     * get 403, then a disabled feature flag gives 404.
     */
    fun assertAccess() {
        if (isYoutrackHosted()) throw NotFoundException("Scripts debugger feature is disabled for YouTrack Cloud")

        if (!userHasPermissions()) {
            logger.warn("User permissions are not sufficient to access scripts debugger")
            throw ForbiddenException("User permissions are not sufficient to access scripts debugger")
        }
        if (!isFlagEnabled()) {
            logger.debug("Scripts debugger feature is disabled")
            throw NotFoundException("Scripts debugger feature is disabled")
        }
    }

    private fun isFlagEnabled(): Boolean {
        val enableScriptsDebuggerFeatureFlag: FeatureFlag =
            ServiceLocator.getBean("enableScriptsDebuggerFeatureFlag") as FeatureFlag
        return enableScriptsDebuggerFeatureFlag.isEnabled
    }

    /**
     * Holding either UPDATE_PROJECT or ADMIN_READ_APP is enough.
     */
    private fun userHasPermissions(): Boolean = security.hasPermission(loggedInUser, Permission.UPDATE_PROJECT)
        || security.hasPermission(loggedInUser, Permission.ADMIN_READ_APP)

    /**
     * A random UUID with its four dashes removed gives a 32-character hex token.
     */
    private fun generateSecureToken(): String {
        val tokenRaw = UUID.randomUUID()
        XdIssue.securityLogger.debug("Token ***${tokenRaw.toString().takeLast(4)} was generated")
        return tokenRaw.toString().replace("-", "")
    }

}
