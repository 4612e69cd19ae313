/*
 * Evaluates a stored JavaScript script in a GraalVM context against the unsaved changes of the
 * current transient session, then turns what the script exports into a pluggable object. evaluate
 * first snapshots the changed packages (XdPlugin) and scripts (XdPluginEntry) into plain info
 * records. It then opens a new transaction, replays the records there through restoreEntities, and
 * runs doEvaluate under a temporary server principal. Finally it reverts that session, so nothing
 * from the run is kept. doEvaluate binds globals through initParentScope, requires the script by
 * its full name and hands the result to transform, while subclasses supply the access-control
 * domain and context pools.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.charisma.service.userService
import jetbrains.exodus.database.TransientEntity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.app.ScriptFullName
import jetbrains.youtrack.core.app.XdPackageLanguage
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.scripts.access.AccessControlDomain
import jetbrains.youtrack.scripts.internals.logger as internalsLogger
import jetbrains.youtrack.scripts.internals.withScriptingAndDBExceptionsProcessing
import jetbrains.youtrack.scripts.model.PluggableObject
import jetbrains.youtrack.scripts.model.YCustomFieldsHolderProxy
import jetbrains.youtrack.scripts.model.YTypesHolder
import jetbrains.youtrack.scripts.sandbox.Logger
import jetbrains.youtrack.scripts.sandbox.ScriptsLocalizer
import jetbrains.youtrack.scripts.visitors.ObjectVisitor
import kotlinx.dnq.toXd
import kotlinx.dnq.util.getDBName
import kotlinx.dnq.util.getEntityType
import kotlinx.dnq.util.getOldValue
import mu.KLogger
import org.graalvm.polyglot.Context
import org.graalvm.polyglot.Source
import org.graalvm.polyglot.Value
import org.graalvm.polyglot.proxy.ProxyExecutable
import org.graalvm.polyglot.proxy.ProxyObject

fun Value.put(name: String, value: Any?) {
    putMember(name, value)
}

/**
 * Pairs are applied in order, so a later pair with the same name overwrites an earlier one.
 */
fun Value.put(vararg values: Pair<String, Any?>) {
    values.forEach { put(it.first, it.second) }
}

abstract class AbstractScriptRunner<T : PluggableObject> {
    /**
     * When false, evaluate returns null without reading the session or running any script.
     */
    open val enabled = true

    open val logger: KLogger
        get() = internalsLogger

    abstract val accessControlDomain: AccessControlDomain

    /**
     * Returns null when disabled or when the script exports nothing. The snapshot must be taken
     * before transactional starts, because collectModifiedPackageInfos reads the session that is
     * current at call time, not the new one.
     */
    open fun evaluate(script: XdPluginEntry): T? {
        if (!enabled) return null

        val entityInfos: Pair<List<ScriptPackageInfo>, List<ScriptInfo>> = collectModifiedPackageInfos(script)

        val transientStore = DnqUtils.getTransientStore()
        // Pending changes are replayed in a new transaction and rolled back after evaluation
        return transientStore.transactional(isNew = true) { _ ->
            principalManager.setTemporaryServerPrincipal(null)
            // The finally block unsets the principal and reverts the new session even when
            // restoring or evaluation throws, so replayed entities and script side effects in that
            // session are discarded.
            try {
                // The first restored entry is the one being evaluated, because
                // collectModifiedPackageInfos always puts it at index 0.
                val firstEntry = restoreEntities(entityInfos.first, entityInfos.second)
                doEvaluate(firstEntry)
            } finally {
                principalManager.unsetTemporaryServerPrincipal()
                DnqUtils.getCurrentTransientSession().revert()
            }
        }
    }

    /**
     * Packages are every changed XdPlugin; scripts are the given entry followed by every other
     * changed XdPluginEntry, and the id check keeps the given entry from appearing twice. The
     * records keep names, text, languages and package names, with old values for removed entities,
     * so they can be replayed in another transaction.
     */
    private fun collectModifiedPackageInfos(xdPluginEntry: XdPluginEntry): Pair<List<ScriptPackageInfo>, List<ScriptInfo>> {
        val changedEntities = DnqUtils.getCurrentTransientSession().transientChangesTracker.changedEntities
        val packages = changedEntities.filter {
            it.type == XdPlugin.entityType
        }.map {
            it.toXd<XdPlugin>().asInfo()
        }
        val scripts = mutableListOf(xdPluginEntry.asInfo()) + changedEntities.filter {
            it.type == XdPluginEntry.entityType && it.id != xdPluginEntry.entityId
        }.map {
            it.toXd<XdPluginEntry>().asInfo()
        }
        return packages to scripts
    }

    /**
     * xdEntity is null for a package created in the current session, which makes restoreEntities
     * create a new XdPlugin for it.
     */
    data class ScriptPackageInfo(
        val xdEntity: XdPlugin?,
        val isRemoved: Boolean,
        val name: String,
        val language: XdPackageLanguage,
        val scriptInfo: MutableSet<ScriptInfo> = HashSet()
    )

    /**
     * script is empty for a removed entry; packageName is how restoreEntities reattaches the entry
     * to its package.
     */
    data class ScriptInfo(
        val xdEntity: XdPluginEntry?,
        val isRemoved: Boolean,
        val name: String,
        val script: String,
        val packageName: String
    )

    /**
     * Packages are restored first so scripts can look them up by name. If two package records
     * share a name, associate keeps the last one. A name missing from pkgs falls back to
     * XdPlugin.find and otherwise throws IllegalStateException. Removed records are filled and
     * linked, then deleted, so the deletion is replayed too. Example: a new package P with a new
     * evaluated script S gives a fresh XdPlugin P and a fresh entry S added to P.entries, and S is
     * returned.
     */
    private fun restoreEntities(packages: List<ScriptPackageInfo>, scripts: List<ScriptInfo>): XdPluginEntry {
        val pkgs = packages.associate { info ->
            val plugin = info.xdEntity ?: XdPlugin.new()
            plugin.name = info.name
            plugin.language = info.language
            if (info.isRemoved) {
                plugin.delete()
            }
            info.name to plugin
        }
        val entries: List<XdPluginEntry> = scripts.map { info ->
            val entry = info.xdEntity ?: XdPluginEntry.new()
            entry.script = info.script
            entry.name = info.name
            val pkgName = info.packageName
            (pkgs[pkgName] ?: XdPlugin.find(pkgName)
            ?: throw IllegalStateException("No script package $pkgName found"))
                .entries.add(entry)
            if (info.isRemoved) {
                entry.delete()
            }
            entry
        }
        /**
         * scripts is never empty here, since collectModifiedPackageInfos always includes the
         * evaluated entry first.
         */
        return entries.first()
    }

    private fun fillScript(scriptInfo: ScriptInfo, pkg: XdPlugin): XdPluginEntry {
        val entry = scriptInfo.xdEntity ?: XdPluginEntry.new()
        entry.script = scriptInfo.script
        entry.name = scriptInfo.name
        pkg.entries.add(entry)
        return entry
    }

    /**
     * By default it uses the context from getRequiredGraalContext and isRefreshing false. Binding,
     * evaluation and transform all run inside withScriptingAndDBExceptionsProcessing with this
     * runner's logger.
     */
    fun doEvaluate(pluginEntry: XdPluginEntry, context: Context = getRequiredGraalContext(), isRefreshing: Boolean = false): T? {
        val scriptFullName = pluginEntry.fullName
        // The JavaScript global bindings are filled before eval so the required script sees them.
        val parentScope = context.getBindings("js")

        return withScriptingAndDBExceptionsProcessing(logger) {
            initParentScope(parentScope, pluginEntry)
            // The internal snippet requires the script by its full name and assigns the module to
            // exports.e. The assignment's value is the module, so eval returns it for transform.
            val result = context.eval(
                Source
                    .newBuilder("js", "exports.e = function(){ return require('$scriptFullName')}()", "Unnamed")
                    .internal(true)
                    .buildLiteral()
            )
            logger.trace(AbstractScriptRunnerDoEvaluateClosure1x1(scriptFullName))
            transform(scriptFullName, result, isRefreshing)
        }
    }

    /**
     * $$environment and $$metadata wrap maps that are filled only after put; this works because
     * ProxyObject.fromMap is backed by the live map. yTypes exposes get and getByName over a
     * YTypesHolder for this runner's domain. $$logger.get builds a logger named after the script,
     * and $$sleep blocks the calling thread for the given milliseconds.
     */
    protected open fun initParentScope(parentScope: Value, pluginEntry: XdPluginEntry) {
        val environment = HashMap<String, Any>()
        val metadata = HashMap<String, Any>()
        val yTypesHolder = YTypesHolder(accessControlDomain)
        val scriptFullName: String = pluginEntry.fullName.toString()
        parentScope.put(
            *arrayOf(
                "\$\$environment" to ProxyObject.fromMap(environment),
                "\$\$metadata" to ProxyObject.fromMap(metadata),
                "yTypes" to ProxyObject.fromMap(
                    mapOf(
                        "get" to ProxyExecutable { yTypesHolder.get().toList() },
                        "getByName" to ProxyExecutable { args ->
                            args[0].asString().let { name ->
                                yTypesHolder.getByName(name)
                            }
                        }
                    )
                ),
                "\$\$fieldsAndLinksMeta" to YCustomFieldsHolderProxy(),
                "ctx" to scriptingContextHolder,
                "\$\$logger" to ProxyObject.fromMap(mapOf("get" to ProxyExecutable { jsScriptLogger(scriptFullName) })),
                "\$\$sleep" to Value.asValue(ProxyExecutable { args ->
                    Thread.sleep(args[0].asLong())
                })
            )
        )

        // The base environment is set first, then metadata, then the shared initializer receives
        // the same environment map and the domain.
        initEnvironment(environment)
        initMetadata(metadata, pluginEntry)
        scriptEnvironmentInitializer.init(environment, accessControlDomain)
    }

    /**
     * Subclasses can override this to change how the script's logger is built; the default names
     * it after the script and this runner class.
     */
    protected open fun jsScriptLogger(scriptFullName: String): Logger = Logger(scriptFullName, this::class.java)

    /**
     * localize takes a key first and passes the remaining arguments on to
     * ScriptsLocalizer.localize. Subclasses may override this to add more entries.
     */
    open fun initEnvironment(environment: MutableMap<String, Any>) {
        environment["localize"] = Value.asValue(ProxyExecutable { args ->
            args[0].asString().let { key ->
                ScriptsLocalizer.localize(key, *args.drop(1).toTypedArray())
            }
        })
    }

    private fun initMetadata(metadata: HashMap<String, Any>, pluginEntry: XdPluginEntry) {
        // The author is the entry's last updater, or the root user when updatedBy is null.
        val meta = pluginEntry.updatedBy ?: userService.root
        metadata["authorLogin"] = Value.asValue(meta.login)
        metadata["authorEmail"] = Value.asValue(meta.email)
        metadata["packageName"] = Value.asValue(pluginEntry.plugin.name)
        metadata["packageId"] = Value.asValue(pluginEntry.plugin.xdId)
        metadata["scriptName"] = Value.asValue(pluginEntry.name)
        metadata["scriptId"] = Value.asValue(pluginEntry.xdId)
    }

    /**
     * Visiting starts at the root name $root$. A ScriptOutputPropertyException is rethrown through
     * ObjectVisitor.constructException with the script name. A null visit result is logged at
     * debug level and returns null. The cast to T is unchecked.
     */
    protected open fun transform(scriptFullName: ScriptFullName, v: Value, isRefreshing: Boolean): T? {
        val exported = try {
            ObjectVisitor.VisitingContext(scriptFullName.name, isRefreshing).visit("\$root\$", v)
        } catch (e: ScriptOutputPropertyException) {
            throw ObjectVisitor.constructException(scriptFullName.name, e.localizedMessage, e)
        } ?: run {
            logger.debug(AbstractScriptRunnerTransformExportedClosure1x1(scriptFullName))
            return null
        }
        return exported as T
    }

    /**
     * Each concrete runner chooses the context pool for a given pluggable object.
     */
    abstract fun contextPoolOf(pluggableObject: PluggableObject): GraalContextPool

    private fun XdPlugin.asInfo(): ScriptPackageInfo {
        val removed = this.isRemoved
        // A package created in this session gets a null reference so it is recreated on restore;
        // existing and removed ones keep theirs.
        val xdEntity = if (this.isRemoved || !this.isNew) {
            this
        } else null
        // A removed package takes its name from the old value, and the !! throws if none was
        // recorded. Its language is the first removed language link.
        val name = if (this.isRemoved) {
            this.getOldValue(XdPlugin::name)!!
        } else {
            this.name
        }
        val language = if (this.isRemoved) {
            (this.entity as TransientEntity).getRemovedLinks(XdPlugin::language.getDBName(XdPlugin::class.getEntityType())).first()
                .toXd<XdPackageLanguage>()
        } else {
            this.language
        }
        return ScriptPackageInfo(
            xdEntity,
            removed,
            name,
            language
        )
    }

    /**
     * Follows the same rules as the package version. A removed entry gets empty script text, and
     * its package comes from the first removed plugin link.
     */
    private fun XdPluginEntry.asInfo(): ScriptInfo {
        val removed = this.isRemoved
        val xdEntity = if (this.isRemoved || !this.isNew) {
            this
        } else null
        val name = if (this.isRemoved) {
            this.getOldValue(XdPluginEntry::name)!!
        } else {
            this.name
        }
        val script = if (this.isRemoved) {
            ""
        } else {
            this.script
        }
        val plugin: XdPlugin = if (this.isRemoved) {
            (this.entity as TransientEntity).getRemovedLinks(XdPluginEntry::plugin.getDBName(XdPluginEntry::class.getEntityType())).first()
                .toXd()
        } else {
            this.plugin
        }
        return ScriptInfo(
            xdEntity,
            removed,
            name,
            script,
            plugin.name
        )
    }

}
