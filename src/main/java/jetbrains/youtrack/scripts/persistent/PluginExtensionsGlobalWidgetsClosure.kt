/*
 * A filter for widget queries. Inside the supplied FilteringContext it builds a search node that
 * matches only widgets whose place has GLOBAL scope.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.youtrack.core.app.XdWidget
import jetbrains.youtrack.core.app.XdWidgetScope
import kotlinx.dnq.query.FilteringContext
import kotlinx.dnq.query.XdSearchingNode

internal object PluginExtensionsGlobalWidgetsClosure : (FilteringContext, XdWidget) -> XdSearchingNode {
    override fun invoke(filteringContext: FilteringContext, widget: XdWidget): XdSearchingNode {
        return with(filteringContext) { widget.place.scope eq XdWidgetScope.GLOBAL }
    }
}
