/*
 * Wraps a manifest and its entries. For a visual package, the model.json entry is split out as
 * modelSource and excluded from packageEntries.
 */
package jetbrains.youtrack.scripts.loader

/**
 * Representation of a package with all files
 */
class PackageDistribution(val manifest: PackageManifest, private val allPackageEntries: Iterable<PackageEntry>) {

    val isVisual: Boolean = manifest.visual == true || manifest.youTrackAttributes?.visual == true

    val modelSource: PackageEntry? =
        if (isVisual) {
            allPackageEntries.find { it.name == "model.json" }
        } else {
            null
        }

    val packageEntries: Iterable<PackageEntry>
        get() = allPackageEntries - modelSource.asSet()
}
