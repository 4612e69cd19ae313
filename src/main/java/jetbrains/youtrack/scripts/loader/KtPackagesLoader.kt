package jetbrains.youtrack.scripts.loader

class KtPackagesLoader(rootFolderPath: String, scriptGroup: String) : ScriptPackageFoldersLoader(rootFolderPath, scriptGroup) {

    val loadKtPackages = java.lang.Boolean.getBoolean("jetbrains.youtrack.loadKtPackages")

    override fun getPackages(): Iterable<PackageDistribution> = if (loadKtPackages) {
        super.getPackages()
    } else {
        emptyList()
    }

}
