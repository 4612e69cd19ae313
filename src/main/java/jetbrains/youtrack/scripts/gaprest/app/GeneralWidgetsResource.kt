/*
 * Exposes the general widgets as a read-only REST collection under admin/widgets/general. getAll
 * wraps each widget in the generalWidgets set as a WidgetView. getElementById resolves a single
 * widget by id, and each element is served through SingleValueWithSubResources. The JSON GET
 * endpoint hands query, skip and top to the inherited SequenceGetter logic, which lists from
 * getAll.
 */
package jetbrains.youtrack.scripts.gaprest.app

import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.MediaType

import jetbrains.charisma.persistent.app.WidgetView
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.SequenceGetter
import jetbrains.gap.resource.components.impl.delegate.SingleValueWithSubResources
import jetbrains.youtrack.core.app.XdWidget
import jetbrains.youtrack.gaprest.RestInternal
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.scripts.persistent.generalWidgets

import kotlinx.dnq.util.findById

import org.springframework.stereotype.Component

@Path("admin/widgets/general")
@RestInternal
@Component
class GeneralWidgetsResource : SequenceGetter<WidgetView> {
    override fun getAll(): Sequence<WidgetView> {
        return generalWidgets.map { XodusDatabase.wrap(WidgetView::class.java, it.entity) }
    }

    override fun getElementResource(element: WidgetView): Any {
        return SingleValueWithSubResources(element)
    }

    override fun getElementById(id: String): WidgetView {
        // A widget that exists but is not in generalWidgets is rejected like an unknown id, so
        // this endpoint cannot reach other widgets by id.
        return XdWidget.findById(id)?.takeIf { generalWidgets.contains(it) }?.let { XodusDatabase.wrap(WidgetView::class.java, it.entity) }
                ?: throw elementNotFound(id)
    }

    @GET @Produces(MediaType.APPLICATION_JSON)
    override fun get(@QueryParam("query") query: String?, @QueryParam("\$skip") skip: Int?, @QueryParam("\$top") top: Int?): MutableList<Entity> {
        return super.get(query, skip, top)
    }

}
