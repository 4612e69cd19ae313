/*
 * Supplies the widget views attached to an issue, article, project or user, or stored as page
 * widgets, as a Spring bean named widgetsProvider. Each getter reads a widgets collection, turns
 * each element's underlying entity into a WidgetView through XodusDatabase.wrap, and returns an
 * eagerly built list. getResourceFactory hands out the read-only factory used to expose those
 * views as a resource.
 */
package jetbrains.youtrack.scripts.widgets

import jetbrains.charisma.persistent.app.WidgetView
import jetbrains.charisma.persistent.app.WidgetsProvider
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.youtrack.core.persistent.article.XdBaseArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.scripts.gaprest.app.WidgetViewResourceFactory
import jetbrains.youtrack.scripts.persistent.widgets

import org.springframework.stereotype.Component

@Component("widgetsProvider")
class WidgetsProviderImpl : WidgetsProvider {
    /**
     * The map runs at call time, so the list shows the collection as it stood then; an empty
     * collection gives an empty list.
     */
    override fun getIssueWidgets(issue: XdIssue): Iterable<WidgetView> {
        return issue.widgets.asIterable().map { XodusDatabase.wrap(WidgetView::class.java, it.entity) as WidgetView }
    }
    override fun getArticleWidgets(article: XdBaseArticle): Iterable<WidgetView> {
        return article.widgets.asIterable().map { XodusDatabase.wrap(WidgetView::class.java, it.entity) as WidgetView }
    }
    override fun getProjectWidgets(project: XdProject): Iterable<WidgetView> {
        return project.widgets.asIterable().map { XodusDatabase.wrap(WidgetView::class.java, it.entity) as WidgetView }
    }
    override fun getUserWidgets(user: XdUser): Iterable<WidgetView> {
        return user.widgets.asIterable().map { XodusDatabase.wrap(WidgetView::class.java, it.entity) as WidgetView }
    }
    override fun getPageWidgets(): Iterable<WidgetView> {
        // qualified so that the top-level function is called, not this member
        return jetbrains.youtrack.scripts.persistent.pageWidgets.asIterable().map { XodusDatabase.wrap(WidgetView::class.java, it.entity) as WidgetView }
    }
    /**
     * A new factory is created on each call; T is only carried through to the factory's type.
     */
    override fun <T : DatabaseEntity> getResourceFactory(): ReadOnlyResourceFactory<T, Iterable<WidgetView>> {
        return WidgetViewResourceFactory<T>()
    }
}
