/*
 * Maps a schema node's x-scope text to a persistent attribute scope, with each constant wrapping
 * the scope of the same name.
 */
package jetbrains.youtrack.scripts.attributes.json

import com.fasterxml.jackson.annotation.JsonCreator
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.scripts.internals.PackagingException
import jetbrains.youtrack.scripts.persistent.XdAttributeScope

enum class SchemaNodeScope(val attributeScope: XdAttributeScope) {
  GLOBAL(XdAttributeScope.GLOBAL),
  PROJECT(XdAttributeScope.PROJECT),
  IMPORT(XdAttributeScope.IMPORT),
  REPORT(XdAttributeScope.REPORT);

  companion object {
    /**
     * Keyed by constant name, and fromValue uppercases its input first, so 'project' resolves to
     * PROJECT.
     */
    val mapping: Map<String, SchemaNodeScope> = values().associateBy { it.name }
    /**
     * Jackson calls this for x-scope, and unknown text throws a localized PackagingException.
     */
    @JvmStatic
    @JsonCreator
    fun fromValue(value: String): SchemaNodeScope =
      mapping[value.uppercase()] ?: throw PackagingException(localizer.localizedMsg("AttributeDeclarationProcessor.App_setting_type_{0}_is_not_supported", value))
  }
}
