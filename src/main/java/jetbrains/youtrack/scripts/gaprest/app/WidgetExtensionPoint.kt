/*
 * Wraps a stored widget placement value as an enum-style entity, used for Widget.extensionPoint.
 */
package jetbrains.youtrack.scripts.gaprest.app

import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.core.app.XdWidgetPlace
import jetbrains.youtrack.gaprest.db.util.EnumXdEntity

open class WidgetExtensionPoint : EnumXdEntity() {
    override val xdEntity: XdWidgetPlace by entityDelegate()
}
