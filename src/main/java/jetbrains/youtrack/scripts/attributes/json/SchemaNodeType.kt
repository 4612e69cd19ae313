/*
 * Parses a schema node's type string into one of six kinds, and Jackson calls fromValue to do it.
 */
package jetbrains.youtrack.scripts.attributes.json

import com.fasterxml.jackson.annotation.JsonCreator
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.scripts.internals.PackagingException

enum class SchemaNodeType {
  OBJECT,
  ARRAY,
  STRING,
  BOOLEAN,
  INTEGER,
  NUMBER;

  companion object {
    /**
     * Matching ignores case and folds aliases, so 'Long' becomes INTEGER and 'float' becomes
     * NUMBER, while any other text throws a localized PackagingException.
     */
    @JvmStatic
    @JsonCreator
    fun fromValue(value: String): SchemaNodeType = when (value.lowercase()) {
      "object" -> OBJECT
      "array" -> ARRAY
      "string" -> STRING
      "boolean" -> BOOLEAN
      "integer" -> INTEGER
      "long" -> INTEGER
      "number" -> NUMBER
      "float" -> NUMBER
      else -> throw PackagingException(localizer.localizedMsg("AttributeDeclarationProcessor.App_setting_type_{0}_is_not_supported", value))
    }
  }
}
