/*
 * Exposes a script package's restoreStatus link: reading it reports whether the package may be
 * restored, and writing UPDATE asks the matching predefined loader to restore the package by name.
 */
package jetbrains.youtrack.scripts.gaprest

import jetbrains.gap.resource.metadata.LinkDelegate
import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.youtrack.scripts.loader.PredefinedScriptPackagesLoader
import jetbrains.youtrack.scripts.loader.scriptLoaders
import kotlin.reflect.KProperty

object RestoreStatusDelegate : LinkDelegate<AbstractScriptPackage, Status>(LinkMetaData("restoreStatus", StatusResourceFactory)) {

  override fun getValue(thisRef: AbstractScriptPackage,
                        property: KProperty<*>): Status? =
      when {
        // Packages with auto update turned on report DENY_UPDATE even when a predefined loader
        // would accept them.
        thisRef.allowAutoUpdate ->
          Status.DENY_UPDATE

        getLoaderIfLegibleForUpdate(thisRef) != null ->
          Status.ALLOW_UPDATE

        else -> Status.DENY_UPDATE
      }

  override fun setValue(thisRef: AbstractScriptPackage,
                        property: KProperty<*>,
                        value: Status?) {

    // Only UPDATE acts; any other value, null included, does nothing, as does UPDATE when no
    // loader qualifies.
    when (value) {
      Status.UPDATE ->
        getLoaderIfLegibleForUpdate(thisRef)?.restore(thisRef.name)
    }
  }

  // Only predefined "@jetbrains" packages can be restored by one of the predefined loaders
  private
  fun getLoaderIfLegibleForUpdate(thisRef: AbstractScriptPackage): PredefinedScriptPackagesLoader? {
    return when {
      !thisRef.name.startsWith("@jetbrains") -> null

      else -> scriptLoaders.predefinedScriptPackageLoaders.firstOrNull {
        it.isLegibleForAutoUpdate(thisRef.name)
      }
    }
  }
}
