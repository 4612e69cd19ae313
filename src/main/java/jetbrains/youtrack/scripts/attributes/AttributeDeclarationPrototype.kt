/*
 * Describes an attribute declaration by name, multiplicity, value type and extended entity type;
 * for example, "Issue", "x" and multi true print as "Issue.x: <valueTypeName>[]".
 */
package jetbrains.youtrack.scripts.attributes

import jetbrains.youtrack.scripts.persistent.XdPluggedAttribute
import jetbrains.youtrack.scripts.persistent.XdPluggedAttributeType

data class AttributeDeclarationPrototype(val name: String, val multi: Boolean, val attributeType: XdPluggedAttributeType<*, XdPluggedAttribute<*>>, val extendedEntityType: String) {

  override fun toString(): String {
    val multiSuffix = if (multi) "[]" else ""
    return "$extendedEntityType.$name: ${attributeType.valueTypeName}$multiSuffix"
  }

}
