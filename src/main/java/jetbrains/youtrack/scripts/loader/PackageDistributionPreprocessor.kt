package jetbrains.youtrack.scripts.loader

/**
 * Interface allowing to pre-pre-process package distributions before it processed by the
 * script engine. See usages for concrete examples
 */
interface PackageDistributionPreprocessor {

    /**
     * The returned distribution is what the script engine processes instead.
     */
    fun preprocess(pkgDistribution: PackageDistribution): PackageDistribution

}
