/*
 * Exposes the title property of XdPlugin as a property reference, with its type inferred.
 */
package jetbrains.youtrack.scripts.gaprest

import jetbrains.youtrack.core.app.XdPlugin

internal val AbstractScriptPackageUpdateNameAndTitleClosure6 = XdPlugin::title
