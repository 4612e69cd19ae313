/*
 * True only while the current scripting context's related package is the plugin that owns this
 * declaration.
 */
package jetbrains.youtrack.scripts.wrappers.impl

import jetbrains.youtrack.scripts.persistent.XdPluggedAttributeDeclaration
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder

internal val XdPluggedAttributeDeclaration.isAccessible: Boolean
    get() = (scriptingContextHolder.get().relatedPackage == this.plugin)
