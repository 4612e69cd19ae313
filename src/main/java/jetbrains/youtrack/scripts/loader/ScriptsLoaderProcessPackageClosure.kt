package jetbrains.youtrack.scripts.loader

/**
 * A shared function that ignores its package entry and always returns null.
 */
internal object ScriptsLoaderProcessPackageClosure : (PackageEntry) -> Nothing? {
    override fun invoke(it: PackageEntry): Nothing? = null
}
