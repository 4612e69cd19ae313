/*
 * Filter lambda that matches packages whose name equals the captured name.
 */
package jetbrains.youtrack.scripts.persistent

import kotlinx.dnq.query.FilteringContext
import kotlinx.dnq.query.XdSearchingNode

internal class XdScriptPackageCompanionFindClosure(name: String) : (FilteringContext, XdScriptPackage) -> XdSearchingNode {
    private val name: String = name

    /**
     * This eq is FilteringContext's, so it builds a query node rather than comparing strings.
     */
    override fun invoke(filter: FilteringContext, it: XdScriptPackage): XdSearchingNode = with(filter) { it.name eq name }

}
