/*
 * Presents a plugin entry under the erroneous type alias, inheriting the miscellaneous pluggable
 * object's behaviour with only the alias changed.
 */
package jetbrains.youtrack.scripts.gaprest

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.SecondarySerializer
import jetbrains.youtrack.core.app.XdPluginEntry

@SecondarySerializer
open class ErroneousPluggableObject : MiscellaneousPluggableObject() {
    override val xdEntity by entityDelegate<XdPluginEntry>()
    override val typeAlias = "erroneous"
}
