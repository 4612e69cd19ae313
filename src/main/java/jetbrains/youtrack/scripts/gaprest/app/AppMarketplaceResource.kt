/*
 * Provides internal REST endpoints for the app marketplace. The info endpoint returns marketplace
 * data for an app id and an optional update id. The install endpoint installs an update through
 * appRepositoryService and returns the wrapped App with status 201 or 200. The checkUpdates
 * endpoint asks the service to record new updates. Reads need UPDATE_PROJECT or ADMIN_READ_APP,
 * and writes need UPDATE_PROJECT or ADMIN_UPDATE_APP.
 */
package jetbrains.youtrack.scripts.gaprest.app

import javax.ws.rs.BadRequestException
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.gap.resource.Resource
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.RestInternal
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.filters.gapRequest
import jetbrains.youtrack.scripts.marketplace.appRepositoryService
import jetbrains.youtrack.scripts.persistent.disableIfGlobalModuleIsNotPermitted

@RestInternal
class AppMarketplaceResource : Resource<MarketplaceAppData> {

    @GET
    @Path("info")
    @Produces(MediaType.APPLICATION_JSON)
    fun appInfo(): MarketplaceAppData {
        assertAccess()
        // A missing or non-integer value, such as "abc" turning into null through toIntOrNull,
        // ends in 400 Bad Request.
        val marketplaceId = gapRequest?.getParameter("marketplaceId") ?.toIntOrNull()
                ?: throw BadRequestException("'marketplaceId' query parameter is required and must be integer")

        // Optional; a missing or non-integer value is passed to the service as null without any
        // error.
        val marketplaceUpdateId = gapRequest?.getParameter("marketplaceUpdateId") ?.toIntOrNull()

        return appRepositoryService.appInfo(marketplaceId, marketplaceUpdateId)
    }

    @POST
    @Path("install")
    @Produces(MediaType.APPLICATION_JSON)
    fun installFromMarketplace(request: AppInstallRequest): Response {
        assertUpdateAccess()

        // Only the update id is mandatory. When the marketplace id is absent it is sent to install
        // as null, not as a default integer.
        if (request provides AppInstallRequest::marketplaceUpdateId) {
            val marketplaceId = if (request provides AppInstallRequest::marketplaceId) request.marketplaceId else null
            val plugin = appRepositoryService.install(marketplaceId, request.marketplaceUpdateId)

            // Applied right after installation and before the response is built, so the returned
            // App already reflects this state.
            plugin.disableIfGlobalModuleIsNotPermitted()

            // A package loaded as new yields 201 Created; reinstalling or updating a known one
            // yields 200 OK.
            val status = if (plugin.loadedAsNew) Response.Status.CREATED else Response.Status.OK
            return Response
                    .status(status)
                    .entity(XodusDatabase.wrap(App::class.java, plugin.entity))
                    .build()
        }

        throw BadRequestException("'updateId' is required to install the app")
    }

    @POST
    @Path("checkUpdates")
    fun checkUpdate() {
        assertUpdateAccess()
        appRepositoryService.fillNewUpdates()
    }

    private fun assertAccess() {
        val currentUser = loggedInUser
        assertAccess(
                security.hasPermission(currentUser, Permission.UPDATE_PROJECT)
                        || security.hasPermission(currentUser, Permission.ADMIN_READ_APP))
    }

    /**
     * UPDATE_PROJECT alone is enough here, unlike AppConfiguration.canUpdate, which requires
     * ADMIN_UPDATE_APP.
     */
    private fun assertUpdateAccess() {
        val currentUser = loggedInUser
        assertAccess(
                security.hasPermission(currentUser, Permission.UPDATE_PROJECT)
                        || security.hasPermission(currentUser, Permission.ADMIN_UPDATE_APP))
    }
}
