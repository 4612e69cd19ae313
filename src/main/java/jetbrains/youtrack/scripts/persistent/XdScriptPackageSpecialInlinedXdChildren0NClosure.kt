/*
 * Deferred factory for the parent-to-many-children link from a package to its scripts. Each call
 * builds a new link from XdScript's entity type, the given opposite property and an optional
 * database property name.
 */
package jetbrains.youtrack.scripts.persistent

import kotlin.reflect.KProperty1
import kotlinx.dnq.link.XdParentToManyChildrenLink
import kotlinx.dnq.util.entityType

class XdScriptPackageSpecialInlinedXdChildren0NClosure(private val oppositeLink: KProperty1<XdScript, XdScriptPackage?>, dbPropertyName: String?) : () -> XdParentToManyChildrenLink<XdScriptPackage, XdScript> {
    private val dbPropertyName: String? = dbPropertyName

    override fun invoke(): XdParentToManyChildrenLink<XdScriptPackage, XdScript> = XdParentToManyChildrenLink(XdScript::class.entityType, oppositeLink, dbPropertyName, false)

}
