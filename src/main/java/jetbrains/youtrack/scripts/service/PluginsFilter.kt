/*
 * Holds optional criteria for listing plugins. Every field has a default, so callers set only what
 * they need, and fromMarketplace, withScriptingApi and hasTags stay mutable after construction.
 * Being a data class, it compares by value and supports copy.
 */
package jetbrains.youtrack.scripts.service

import jetbrains.youtrack.core.app.XdPackageLanguage

data class PluginsFilter(val name: String? = null,
                         val query: String? = null,
                         val languages: List<XdPackageLanguage> = emptyList<XdPackageLanguage>(),
                         val isCustom: Boolean? = null,
                         var fromMarketplace: Boolean? = null,
                         val hasWidgetOrHttp: Boolean? = null,
                         val isDebugModeOn: Boolean = false,
                         val tags: Set<String> = emptySet(),
                         val canBeAttachedToProject: String? = null,
                         var withScriptingApi: Boolean = false,
                         var hasTags: Boolean = false)
