/*
 * Serves the admin "apps" REST endpoints over stored plugins, exposing each XdPlugin as an App
 * entity. Listing turns request parameters into a PluginsFilter, asks availablePluginsProvider for
 * matching plugins, optionally sorts them by creation date, wraps each as an App and applies
 * security last. Other endpoints import an uploaded archive, restore a predefined app, export an
 * app as a zip and hand out per-app or marketplace sub-resources. Read and update checks accept
 * either UPDATE_PROJECT or the matching admin app permission, while delete, restore and export
 * each have their own stricter checks.
 */
package jetbrains.youtrack.scripts.gaprest.app

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.BadRequestException
import javax.ws.rs.Consumes
import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

import jetbrains.charisma.main.gapStoreProvider
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.gap.resource.Resource
import jetbrains.gap.resource.defaultSecurityFilter
import jetbrains.gap.resource.components.impl.delegate.SingleValueWithSubResources
import jetbrains.youtrack.api.application.runWith
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.RestInternal
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.gaprest.filters.gapRequest
import jetbrains.youtrack.scripts.gaprest.PredefinedScriptsRestoreStatus
import jetbrains.youtrack.scripts.loader.AppManifestPresenceCheckEnabled
import jetbrains.youtrack.scripts.loader.scriptLoaders
import jetbrains.youtrack.scripts.persistent.zipToFile
import jetbrains.youtrack.scripts.service.availablePluginsProvider
import jetbrains.youtrack.scripts.service.PluginsFilter

import kotlin.sequences.Sequence

import org.apache.commons.fileupload.servlet.ServletFileUpload
import org.apache.commons.io.IOUtils
import org.springframework.stereotype.Component

@Component
@Path("admin/apps")
@Produces("application/json")
@RestInternal
class AppsResource : XodusRootEntitySequenceResource<XdPlugin, App>(gapStoreProvider, XdPlugin, defaultSecurityFilter) {
    /**
     * A single parser instance is held by the resource and used by every import request.
     */
    private val fileUpload = ServletFileUpload()

    /**
     * Read access is granted by either UPDATE_PROJECT or ADMIN_READ_APP.
     */
    override fun assertAccess() {
        val currentUser = loggedInUser
        with(security) {
            assertAccess(hasPermission(currentUser, Permission.UPDATE_PROJECT) || hasPermission(currentUser, Permission.ADMIN_READ_APP))
        }
    }

    /**
     * Update access is granted by either UPDATE_PROJECT or ADMIN_UPDATE_APP.
     */
    override fun assertUpdateAccess() {
        val currentUser = loggedInUser
        with(security) {
            assertAccess(hasPermission(currentUser, Permission.UPDATE_PROJECT) || hasPermission(currentUser, Permission.ADMIN_UPDATE_APP))
        }
    }

    /**
     * Delete needs both the app's own canDelete and ADMIN_UPDATE_APP, so UPDATE_PROJECT alone is
     * not enough; a null or non-App entity makes the cast throw.
     */
    override fun assertDeleteAccess(entity: DatabaseEntity?) {
        (entity as App).run {
            assertAccess(canDelete() && security.hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP))
        }
    }

    /**
     * The "title" parameter wins over query, and both are trimmed; only the first value of each
     * single-valued parameter is read. Boolean flags use strict parsing, so only exactly "true" or
     * "false" set them and anything else gives null. Tags are split on commas and uppercased, e.g.
     * tags=a,b&tags=C gives {A, B, C}.
     */
    override fun filterAll(query: String?): Sequence<DatabaseEntity> = applySecurity(sort(availablePluginsProvider.getAvailablePlugins(PluginsFilter(
            name = gapRequest?.getParameterValues("title")?.first()?.trim() ?: query?.trim(),
            isCustom = gapRequest?.getParameterValues("isCustom")?.first()?.toBooleanStrictOrNull(),
            fromMarketplace = gapRequest?.getParameterValues("fromMarketplace")?.first()?.toBooleanStrictOrNull(),
            hasWidgetOrHttp = gapRequest?.getParameterValues("hasWidgetOrHttp")?.first()?.toBooleanStrictOrNull(),
            tags = gapRequest?.getParameterValues("tags")?.flatMap { it.split(",") }?.map { it.uppercase() }?.toSet()
                    ?: emptySet(),
            canBeAttachedToProject = gapRequest?.getParameterValues("canBeAttachedToProject")?.first()?.trim(),
    ))).map { XodusDatabase.wrap(App::class.java, it.entity) })

    // Sorts only when a "sort" request parameter is given; "desc" reverses the order
    private fun sort(apps: Sequence<XdPlugin>): Sequence<XdPlugin> {
        val sort = gapRequest?.getParameter("sort")
        if (sort != null) {
            // Any value other than "desc" (any case) sorts oldest first, e.g. sort=asc or sort=x;
            // sort=DESC puts the newest first.
            val comparator = if (!sort.contentEquals("desc", ignoreCase = true)) {
                compareBy<XdPlugin> { app -> app.createdOn }
            } else {
                compareByDescending<XdPlugin> { app -> app.createdOn }
            }
            return apps.sortedWith(comparator)
        }
        // Without a sort parameter the provider's order is kept.
        return apps
    }

    @POST
    @Path("import")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    fun import(@Context request: HttpServletRequest): Response {
        // Only the first multipart item is read; any later parts are ignored.
        val fileItemIterator = fileUpload.getItemIterator(request)
        if (fileItemIterator.hasNext()) {
            val fileItem = fileItemIterator.next()
            // The upload is written to a temp file on disk, which is then passed to the import
            // closure together with the item.
            val file = File.createTempFile("youtrack-", "-app-import.tmp")
            val stream = fileItem.openStream()
            FileOutputStream(file).use { fos ->
                IOUtils.copy(stream, fos)
            }

            return try {
                if (fileItem.name == null) {
                    throw BadRequestException("App archive file name is missing from the Content-Disposition header")
                }
                // The import runs with the manifest presence check switched on; a newly loaded app
                // yields 201 Created, and one that replaces an existing app yields 200 OK.
                val imported = AppManifestPresenceCheckEnabled.runWith(AppsResourceImportImportedClosure(fileItem, file))
                val status = when (imported.loadedAsNew) {
                    true -> Response.Status.CREATED
                    else -> Response.Status.OK
                }
                Response.status(status)
                        .entity(XodusDatabase.wrap(App::class.java, imported.entity))
                        .build()
            } catch (e: SecurityException) {
                // Security failures during import become 403, and I/O failures become 400 carrying
                // the exception message.
                throw ForbiddenException(e.message)
            } catch (e: IOException) {
                e.printStackTrace()
                throw BadRequestException(e.message)
            }
        } else {
            throw BadRequestException("No files uploaded for import")
        }
    }

    @Path("predefinedScriptsRestoreStatus")
    fun restoreStatus(): Resource<PredefinedScriptsRestoreStatus> {
        return SingleValueWithSubResources(PredefinedScriptsRestoreStatus())
    }

    @POST
    @Path("restore/{appName:.*}")
    fun restore(@PathParam("appName") appName: String): App {
        // Restoring requires ADMIN_UPDATE_APP; UPDATE_PROJECT is not accepted here.
        assertAccess(security.hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP))
        // The path pattern .* lets appName contain slashes, e.g. "@jetbrains/foo". The first
        // predefined loader that accepts the name performs the restore.
        val loader = scriptLoaders.predefinedScriptPackageLoaders.firstOrNull { it.isLegibleForAutoUpdate(appName) }
                ?: throw BadRequestException("'$appName' cannot be restored")

        // a forced restore deletes the existing app first
        val callRequestedForce = gapRequest?.getParameter("force")
        // Only the exact string "true" forces the restore; "TRUE", "1" or a missing parameter do
        // not.
        if (callRequestedForce?.toBooleanStrictOrNull() ?: false) {
            XdPlugin.find(appName)?.delete()
        }
        return XodusDatabase.wrap(App::class.java, loader.restore(appName).entity)
    }

    @Path("marketplace")
    fun marketplace(): Resource<MarketplaceAppData> {
        return AppMarketplaceResource()
    }

    @GET
    @Path("jetbrains/{name}")
    @Produces("application/zip")
    fun getProvidedZip(@PathParam("name") name: String): Response {
        // The path name gets the "@jetbrains/" prefix, so jetbrains/foo looks up "@jetbrains/foo";
        // an unknown name gives 404.
        val plugin = XdPlugin.find("@jetbrains/$name")?.let { XodusDatabase.wrap(App::class.java, it.entity) }
                ?: throw NotFoundException()
        return plugin.exportedAppZipResponse()
    }

    override fun getElementById(id: String): Any {
        // The id is first tried as a plugin name, and only when no plugin matches does the
        // superclass lookup run.
        val xdApp = XdPlugin.find(id)
        return if (xdApp != null) {
            getElementResource(XodusDatabase.wrap(App::class.java, xdApp.entity))
        } else {
            super.getElementById(id)
        }
    }

    override fun getElementResource(element: DatabaseEntity): Any {
        return AppsResourceGetElementResourceClosure(element, this)
    }

    internal fun App.exportedAppZipResponse(): Response {
        // Export needs read access and export access, checked before any file is written.
        assertAccess()
        assertExportAccess()

        val source = xdEntity
        // The app name is used as the temp file prefix, and File.createTempFile rejects prefixes
        // shorter than three characters.
        val destinationFile = File.createTempFile(source.name, ".zip")
        try {
            source.zipToFile(destinationFile)
        } catch (e: Throwable) {
            // On failure the partial zip is removed, or scheduled for deletion at JVM exit;
            // checked throwables are wrapped in RuntimeException.
            if (!destinationFile.delete()) destinationFile.deleteOnExit()
            throw e as? RuntimeException ?: RuntimeException(e)
        }

        // The response streams the zip file, and the download name is the app name plus ".zip".
        return Response
            .ok(destinationFile)
            .header("Content-Disposition", "attachment; filename=\"${source.name}.zip\"")
            .build()
    }
}
