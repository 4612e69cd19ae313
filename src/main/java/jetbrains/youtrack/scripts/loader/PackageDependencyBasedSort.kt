/*
 * Orders packages so that each one follows the packages its scripts require. It scans every script
 * body for require calls to map each package name to the names of the packages it requires. It
 * then walks that map depth first and appends a package only after its dependencies.
 */
package jetbrains.youtrack.scripts.loader

import jetbrains.youtrack.core.app.ScriptFullName

/**
 * This allows to sort the packages such that all packages in the returned list will depend only on
 * preceding packages in the list.
 */
internal object PackageDependencyBasedSort {

    //NB! Works for CommonJS scripts only.

    fun sort(packages: List<PackageDistribution>): List<PackageDistribution> {
        // Captures the quoted argument of each require call. Only arguments starting with
        // @jetbrains or ../ are kept, and ../ becomes @jetbrains/, so require('../lib/x') is
        // parsed as @jetbrains/lib/x.
        val scriptDependencyMatcher = Regex("""require\(["'](.+)["']\)""")
        val dependencies: MutableMap<String, Set<String>> = mutableMapOf()
        packages.forEach { pkg ->
            dependencies[pkg.manifest.name] = pkg.packageEntries
                .asSequence()
                .map { script ->
                    scriptDependencyMatcher
                        .findAll(script.bodyAsString)
                        .filter { it.groups.size > 1 }
                        .map { it.groupValues[1] }
                        .filter { it.startsWith("@jetbrains") || it.startsWith("../") }
                        .map { it.replace("../", "@jetbrains/") }

                }
                .flatten()
                .map { ScriptFullName.parse(it) }
                .map { it.pkg }
                .toSet()
        }

        val visited = mutableSetOf<String>()
        val sorted = mutableListOf<PackageDistribution>()
        val packagesMap = packages.associateBy { it.manifest.name }
        for (pkg in dependencies.keys) {
            visit(visited, dependencies, packagesMap, sorted, pkg)
        }
        return sorted
    }

    private fun visit(
        visited: MutableSet<String>,
        dependencies: Map<String, Set<String>>,
        packagesMap: Map<String, PackageDistribution>,
        sorted: MutableList<PackageDistribution>,
        pkg: String
    ) {
        if (!visited.contains(pkg)) {
            // Marking a package before recursing ends cycles: for a cycle of A and B that starts
            // at A, B is appended first and A second.
            visited.add(pkg)
            dependencies[pkg]?.forEach { visit(visited, dependencies, packagesMap, sorted, it) }
            // Required names with no matching package are skipped.
            packagesMap[pkg]?.let { sorted.add(it) }
        }
    }
}
