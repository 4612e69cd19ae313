/*
 * A search condition that matches declarations whose name equals the given name exactly; it does
 * not test the plugin or the entity type.
 */
package jetbrains.youtrack.scripts.persistent

import kotlinx.dnq.query.FilteringContext
import kotlinx.dnq.query.XdSearchingNode

internal class XdPluggedAttributeDeclarationCompanionFindQueryClosure(private val name: String) : (FilteringContext, XdPluggedAttributeDeclaration) -> XdSearchingNode {
    override fun invoke(filter: FilteringContext, declaration: XdPluggedAttributeDeclaration) =
            with(filter) { declaration.name eq name }
}
