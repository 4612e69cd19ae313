/*
 * Exposes an XdPackageLanguage entity through the enum-style REST entity base using the entity
 * delegate.
 */
package jetbrains.youtrack.scripts.gaprest

import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.core.app.XdPackageLanguage
import jetbrains.youtrack.gaprest.db.util.EnumXdEntity

open class PackageLanguage : EnumXdEntity() {
    override val xdEntity by entityDelegate<XdPackageLanguage>()
}
