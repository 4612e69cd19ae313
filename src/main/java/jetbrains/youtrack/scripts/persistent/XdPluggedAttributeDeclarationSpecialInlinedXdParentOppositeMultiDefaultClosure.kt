/*
 * A factory that, on each call, builds a new many-children-to-parent link from a declaration to
 * its owning XdPlugin.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.youtrack.core.app.XdPlugin
import kotlinx.dnq.link.XdManyChildrenToParentLink
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.util.entityType
import kotlin.reflect.KProperty1

class XdPluggedAttributeDeclarationSpecialInlinedXdParentOppositeMultiDefaultClosure(private val oppositeLink: KProperty1<XdPlugin, XdMutableQuery<XdPluggedAttributeDeclaration>>,
                                                                                     private val dbPropertyName: String?,
                                                                                     private val dbOppositePropertyName: String?)
    : () -> XdManyChildrenToParentLink<XdPluggedAttributeDeclaration, XdPlugin> {
    /**
     * The opposite property names the plugin's query of its children, and the two nullable store
     * names are passed through unchanged.
     */
    override fun invoke() =
            XdManyChildrenToParentLink<XdPluggedAttributeDeclaration, XdPlugin>(XdPlugin::class.entityType, oppositeLink, dbPropertyName, dbOppositePropertyName)
}
