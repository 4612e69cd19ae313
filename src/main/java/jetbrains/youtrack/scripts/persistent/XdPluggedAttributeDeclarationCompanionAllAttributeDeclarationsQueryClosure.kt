/*
 * Builds the search condition for declarations that are owned by the given plugin and whose
 * extended entity type is any of the names in parentTypes; both tests must match for a declaration
 * to be selected.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.youtrack.core.app.XdPlugin
import kotlinx.dnq.query.FilteringContext
import kotlinx.dnq.query.XdSearchingNode

internal class XdPluggedAttributeDeclarationCompanionAllAttributeDeclarationsQueryClosure(private val plugin: XdPlugin, private val parentTypes: Set<String>)
    : (FilteringContext, XdPluggedAttributeDeclaration) -> XdSearchingNode {

    override fun invoke(filter: FilteringContext, declaration: XdPluggedAttributeDeclaration) =
            with(filter) {
                (declaration.plugin eq plugin)
                        .and(declaration.extendedEntityType isIn parentTypes)
            }
}
