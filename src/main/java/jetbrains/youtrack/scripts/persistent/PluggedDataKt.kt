/*
 * Exposes the plugin package tied to the scripting context that scriptingContextHolder returns.
 */
@file:JvmName("PluggedDataKt")

package jetbrains.youtrack.scripts.persistent

import jetbrains.youtrack.core.app.XdPlugin

val currentPlugin: XdPlugin
    get() = scriptingContextHolder.get().relatedPackage
