/*
 * Loads the predefined script packages from a folder and skips any package whose stored plugin has
 * auto-update turned off, fails the legibility check, or was deleted by the user. Packages that
 * pass are marked auto-updatable, get fresh baseline hashes, and attach new entries to projects
 * already using them. load must run first, because it fills availablePackages, which restore,
 * restoreAll, hasPackagesToRestore and isLegibleForAutoUpdate read. Reading that lateinit field
 * earlier throws. The restore methods reapply a shipped distribution on demand and reuse stored
 * entries whose hash matches the shipped body.
 */
package jetbrains.youtrack.scripts.loader

import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.scripts.internals.PackagingException
import jetbrains.youtrack.scripts.persistent.XdPredefinedPackageDescriptor
import jetbrains.youtrack.scripts.persistent.attach
import jetbrains.youtrack.scripts.persistent.canBeAttached
import jetbrains.youtrack.scripts.persistent.attachedProjects
import jetbrains.youtrack.scripts.persistent.pluginSecurity
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.toList
import mu.KLogging

open class PredefinedScriptPackagesLoader(
        rootFolderPath: String,
        scriptGroup: String,
        private val allPermanent: Boolean = false
) : ScriptPackageFoldersLoader(rootFolderPath, scriptGroup) {

    companion object : KLogging() {
        /**
         * Only plugins created during this load (isNew) get autoAttach set, so an existing install
         * keeps its own setting.
         */
        private val predefinedWorkflowsToAutoAttach = setOf(
                "@jetbrains/youtrack-workflow-assignee-visibility-group",
                "@jetbrains/youtrack-workflow-clone-issue",
                "@jetbrains/youtrack-workflow-duplicates",
                "@jetbrains/youtrack-workflow-one-vote-comment",
                "@jetbrains/youtrack-workflow-subsystem-assignee",
                "@jetbrains/youtrack-workflow-subtasks",
                "@jetbrains/youtrack-workflow-update-fix-build"
        )
    }

    /**
     * Holds the names of every distribution in the folder, unfiltered, and is set by load.
     */
    private lateinit var availablePackages: Set<String>

    /**
     * Filtered view; methods that must reach skipped packages, such as load and
     * findPackageDistribution, go through super.packages instead.
     */
    override val packages: Iterable<PackageDistribution> get() {
        return super.packages.filter { filterPackage(it) }
    }

    /**
     * A stored plugin passes if it is the scripting API, even with auto-update off, or if it
     * allows auto-update and is legible. With no stored plugin, an existing descriptor means the
     * package was loaded before and then deleted, so it is skipped. With no descriptor either, it
     * is new and loads.
     */
    protected open fun filterPackage(distribution: PackageDistribution): Boolean {
        val packageName = distribution.manifest.name
        val newPackage: XdPlugin? = XdPlugin.find(packageName)
        return if (newPackage != null) {
            when {
                newPackage.name == "@jetbrains/youtrack-scripting-api" -> true
                !newPackage.allowAutoUpdate -> {
                    logger.info {
                        "${newPackage.language.name} script package $packageName does not allow auto updates"
                    }
                    false
                }
                !isLegibleForAutoUpdate(packageName) -> {
                    logger.info {
                        "${newPackage.language.name} script package $packageName is not legible for loading"
                    }
                    false
                }
                else -> true
            }
        } else {
            if (XdPredefinedPackageDescriptor.findByName(packageName) != null) {
                logger.info { "Skip package $packageName as it was removed by user" }
                false
            } else {
                true
            }
        }
    }

    override fun load(): Iterable<XdPlugin> {
        // Set before super.load because filterPackage reads it through isLegibleForAutoUpdate.
        availablePackages = super.packages.map { it.manifest.name }.toSet()
        return super.load().also {
            // Descriptors are created for every available package, so a later deletion can be told
            // apart from a never-loaded package.
            availablePackages.forEach { name ->
                if (XdPredefinedPackageDescriptor.findByName(name) == null) {
                    XdPredefinedPackageDescriptor.new(name)
                }
            }
        }
    }

    override fun packageProcessed(pkg: XdPlugin) {
        if (predefinedWorkflowsToAutoAttach.contains(pkg.name) && pkg.isNew) {
            pkg.autoAttach = true
        }
        // The permanent flag takes the constructor value, which is false unless the caller asks
        // otherwise.
        pkg.allowAutoUpdate = true
        pkg.permanent = allPermanent
        calculateHashes(pkg)
        attachNewPluginEntries(pkg)
    }

    /**
     * Stores each entry's current script hash and the entry count as the baseline for later
     * comparison, writing only when a value differs.
     */
    private fun calculateHashes(plugin: XdPlugin) {
        val rulesList = plugin.entries.toList()
        rulesList.forEach {
            val hash = XdPluginEntry.calculateScriptHash(it.script)
            if (hash != it.originalHash) {
                it.originalHash = hash
            }
        }
        val scriptsCount = rulesList.size
        if (plugin.originalScriptsCount != scriptsCount) {
            plugin.originalScriptsCount = scriptsCount
        }
    }

    /**
     * Rules added to a package already attached to projects are attached there too, provided they
     * are new and attachable.
     */
    private fun attachNewPluginEntries(plugin: XdPlugin) {
        plugin.attachedProjects.forEach { project ->
            plugin.entries.asIterable()
                    .filter { it.isNew && it.canBeAttached }
                    .forEach { it.attach(project) }
        }
    }


    fun restore(packageDistribution: PackageDistribution): XdPlugin {
        val processedPackage: PackageDistribution = scriptLoaders.preprocessPackageDistribution(packageDistribution)
        val xdNewPackage: XdPlugin = findOrCreatePackage(processedPackage)
        // Users with ADMIN_UPDATE_APP skip the per-plugin check; anyone else needs UPDATE access
        // or gets a SecurityException.
        if (!security.hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP)) {
            pluginSecurity.getAccessError(xdNewPackage, Operation.UPDATE, loggedInUser)?.let {
                throw SecurityException(it)
            }
        }
        xdNewPackage.model = processedPackage.modelSource?.let { readString(it) }
        // Entries whose stored originalHash equals the shipped body's hash are reused instead of
        // duplicated.
        processPackage(processedPackage, xdNewPackage) { findExistingScriptByHash(xdNewPackage, this) }
        // Shipped script names lose their .js suffix, so "rule.js" becomes "rule", before being
        // handed to removeOldArtifacts as the set to keep.
        getRelatedScriptSources(xdNewPackage)
                .map { it.name.removeSuffix(".js") }
                .toSet()
                .let { removeOldArtifacts(xdNewPackage, it) }
        xdNewPackage.allowAutoUpdate = true
        calculateHashes(xdNewPackage)
        return xdNewPackage
    }

    fun restore(name: String): XdPlugin {
        // Both a name missing from the folder and a missing distribution raise the same
        // PackagingException.
        if (!availablePackages.contains(name)) {
            throw PackagingException("Cannot restore package $name")
        }
        val pkg: PackageDistribution? = findPackageDistribution(name)
        if (pkg != null) {
            return restore(pkg)
        }
        throw PackagingException("Cannot restore package $name")
    }

    private fun findExistingScriptByHash(xdNewPackage: XdPlugin, packageItem: PackageEntry): XdPluginEntry? {
        val body = packageItem.bodyAsString
        val hash = XdPluginEntry.calculateScriptHash(body)
        // If several entries share a hash, the first one the query returns is used.
        return xdNewPackage.entries.filter { it.originalHash eq hash }.firstOrNull()
    }

    fun restoreAll() {
        // Names with no matching distribution are dropped silently.
        availablePackages
                .mapNotNull { findPackageDistribution(it) }
                .forEach { restore(it) }
    }

    fun hasPackagesToRestore(): Boolean {
        // A name with no stored plugin counts too, since null != true.
        return availablePackages
                .any { XdPlugin.find(it)?.allowAutoUpdate != true }
    }

    fun isLegibleForAutoUpdate(packageName: String): Boolean {
        // Requires both the @jetbrains prefix and presence in the loaded folder.
        return packageName.startsWith("@jetbrains")
                && availablePackages.contains(packageName)
    }

    private fun findPackageDistribution(packageName: String): PackageDistribution? {
        // Searches the unfiltered list, so packages that filterPackage skipped can still be
        // restored.
        return super.packages.find { it.manifest.name == packageName }
    }

    private fun getRelatedScriptSources(plugin: XdPlugin): Iterable<PackageEntry> {
        val distribution = findPackageDistribution(plugin.name)
        // Yields an empty list when the distribution is gone.
        return distribution?.packageEntries ?: emptyList()
    }
}
