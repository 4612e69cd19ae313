/*
 * Serves one app as a REST element: a plain GET returns the app's exported zip, and GET on logs
 * streams its script log as a text attachment. Both calls go through the owning AppsResource,
 * which supplies the zip export and the access check.
 */
package jetbrains.youtrack.scripts.gaprest.app

import java.io.OutputStreamWriter

import javax.servlet.http.HttpServletResponse
import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.Context

import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.entity.RootSequenceElementResource
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.scripts.log.scriptLogCache

import kotlinx.dnq.query.toList

class AppsResourceGetElementResourceClosure internal constructor(private val element: DatabaseEntity, private val resource: AppsResource) : RootSequenceElementResource<DatabaseEntity>(element, resource), DelegateBasedSubResourceGetter<DatabaseEntity> {
    @GET
    @Produces("application/zip")
    fun getProvidedZip(): Any = with(resource) { (element as App).exportedAppZipResponse() }

    @GET
    @Path("logs")
    fun getLogFile(@Context response: HttpServletResponse) {
        resource.assertAccess()
        val plugin = (element as App).xdEntity
        // Events are looked up by each entry's full name, so only this app's scripts contribute
        // lines.
        val scripts = plugin.entries.toList().map { it.fullName }
        response.contentType = "text/plain"
        response.setHeader("Content-Disposition", """attachment; filename="${plugin.name}.log"""")
        OutputStreamWriter(response.outputStream).use {
            scriptLogCache.getEvents(scripts).forEach { event ->
                it.appendLine(event.toLogLine())
                // Stack trace lines follow their event, indented four spaces; flushing after every
                // event sends output as it is written.
                event.stackTrace?.map { s -> "    $s" }?.forEach(it::appendLine)
                it.flush()
            }
        }
    }
}
