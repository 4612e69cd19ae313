/*
 * Keeps a per-node cache of loaded pluggable objects and, for each project, a cache of the
 * validation problems of each attached script. scriptingObjects maps every plugin entry to a
 * container: LazyObjectContainer loads its object on first access, while ReadyObjectContainer
 * wraps an object that this thread already loaded during the current transaction, taken out of
 * currentlyProcessedObjects by popObjectFromTransaction. objectIsApplicable maps project to entry
 * to a ProjectUsageContainer, which computes problems once and keeps them until reset. Change
 * callbacks for scripts, entities, custom fields, field values and link types replace containers
 * or reset the cached problems of the objects they affect. Listeners are told when an object
 * becomes available or is destroyed.
 */
package jetbrains.youtrack.scripts.model

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.main.isEmpty
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.app.ScriptFullName
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.scripts.checker.checkObject
import jetbrains.youtrack.scripts.checker.enumFieldCompatibleTypes
import jetbrains.youtrack.scripts.checker.problem.ValidationProblem
import jetbrains.youtrack.scripts.meta.YPrimitiveType
import jetbrains.youtrack.scripts.persistent.activatedInProject
import jetbrains.youtrack.scripts.persistent.activatedGlobally
import jetbrains.youtrack.scripts.persistent.activePluginEntryConfigurations
import jetbrains.youtrack.scripts.service.appTagService
import jetbrains.youtrack.spring.runtime.ServiceLocator

import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.toList

import mu.KLogging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@LocalScoped
@Service("loadedPluggableObjectsLocal")
class LoadedPluggableObjectsLocal {

    companion object : KLogging() {
        const val SCRIPT_LOADING_MAX_RETRY_COUNT = 5
    }

    @Autowired
    lateinit var loadedPluggableObjects : LoadedPluggableObjects

    @Autowired
    lateinit var scriptingContextHolder : ScriptingContextHolder

    /**
     * Common shape of the values in scriptingObjects; updated is the entry's timestamp when the
     * container was made, and dependsOn is filled only for ready containers, copied from the
     * transaction's loaded container.
     */
    abstract class ObjectContainer {
        abstract val updated : Long?
        abstract val fqName : String
        abstract val pluggableObject: PluggableObject
        abstract fun destroy()
        val dependsOn = hashSetOf<XdPluginEntry>()
    }

    /**
     * An object loaded in the current transaction, stored in currentlyProcessedObjects until
     * popObjectFromTransaction turns it into a ReadyObjectContainer.
     */
    inner class LoadedObjectContainer(val pluggableObject: PluggableObject, val dependsOnScripts: Set<ScriptFullName>) {
        /**
         * When true, scriptModifiedOrRenamed skips this entry while cascading a change to
         * dependent scripts.
         */
        var scriptUpdatedInCurrentTransaction: Boolean = false
        /**
         * Resolved again on every read, so any dependency name with no matching entry is dropped
         * from the set.
         */
        val dependsOn : Set<XdPluginEntry> get() { return dependsOnScripts.mapNotNull { XdPluginEntry.findByFullName(it) }.toSet() }
    }

    /**
     * Building one fires the availability notification from init, so making the container is what
     * publishes the object; destroy sends the matching destroy notification.
     */
    inner class ReadyObjectContainer(override val pluggableObject: PluggableObject, override val updated: Long?) : ObjectContainer() {
        override val fqName: String get() = pluggableObject.fqName
        override fun destroy() = notifyListeners(pluggableObject, LoadedPluggableObjectsLocalReadyObjectContainerDestroyClosure)
        init {
            // Notify that pluggable object is available:
            notifyListeners(pluggableObject, LoadedPluggableObjectsLocalReadyObjectContainerClosure)
        }
    }

    /**
     * The object is produced by the lazy delegate on first read of pluggableObject; the delegate
     * closure receives this container and the service.
     */
    inner class LazyObjectContainer(val script : XdPluginEntry, override val updated: Long?) : ObjectContainer() {
        override val fqName get() = script.fullName.toString()
        var objectLoaded : Any? = null
        var initErrorsCount : Int = 0
        override val pluggableObject: PluggableObject by lazy(LoadedPluggableObjectsLocalLazyObjectContainerPluggableObjectClosure2(this, this@LoadedPluggableObjectsLocal))
        override fun destroy() {
            // Reading pluggableObject would force the lazy load, so a container whose object was
            // never loaded is destroyed without loading it or notifying anyone.
            if (objectLoaded != null) {
                notifyListeners(pluggableObject, LoadedPluggableObjectsLocalLazyObjectContainerDestroyClosure)
            }
        }
    }

    /**
     * One container per plugin entry; a ConcurrentHashMap so lookups can run while callbacks
     * replace entries.
     */
    val scriptingObjects = ConcurrentHashMap<XdPluginEntry, ObjectContainer>()

    /**
     * An entry exists only for scripts attached to the project, added in init from active
     * configurations or later by scriptAttached.
     */
    val objectIsApplicable = ConcurrentHashMap<XdProject, ConcurrentHashMap<XdPluginEntry, ProjectUsageContainer>>()

    inner class ProjectUsageContainer(val project : XdProject, val script : XdPluginEntry) {

        // Null means not computed yet or cleared by reset.
        private var _validationProblems : Iterable<ValidationProblem>? = null

        private val lock = ReentrantReadWriteLock()

        // Looked up live, so a container replaced in scriptingObjects is seen here without
        // rebuilding this usage; the lookup can trigger a lazy load.
        val scriptingObject : PluggableObject? get() = scriptingObjects[script]?.pluggableObject

        val updated : Long? get() = scriptingObjects[script]?.updated

        val isApplicable: Boolean get() = validationProblems.isEmpty()

        // Requires activation both globally and in this project.
        val isActivated : Boolean get() = script.activatedGlobally && script.activatedInProject(project)

        // A cached list is returned under the read lock; otherwise the problems are computed and
        // stored under the write lock.
        val validationProblems: Iterable<ValidationProblem> get() {
            lock.read {
                _validationProblems?.let { return it }
            }
            return lock.write {
                // A missing object or an exception from checkObject gives an empty list, so the
                // script counts as applicable and that result stays cached until reset.
                val problems = try {
                    scriptingObject?.let { it.checkObject(project) }
                } catch (t: Throwable) {
                    val fqName = script.fullName
                    // Logs through the object's own logger when it has one, else through this
                    // class's logger.
                    scriptingObject?.logger?.warn("Exception while validating object [$fqName]", t)
                        ?: logger.warn("Exception while validating object [$fqName]", t)
                    null
                } ?: emptyList()
                problems.also { _validationProblems = it }
            }
        }

        fun reset() {
            lock.write {
                _validationProblems = null
            }
        }
    }

    /**
     * Registers a lazy container for every entry without loading it, then creates usage containers
     * for each project's active configurations and assigns tags to all plugins.
     */
    fun init() {
        XdPluginEntry.all().asSequence().forEach {
            scriptingObjects[it] = LazyObjectContainer(it, it.updated)
        }
        XdProject.all().asSequence().forEach { project ->
            val usages = objectIsApplicable.getOrPut(project) { ConcurrentHashMap() }
            project.activePluginEntryConfigurations.forEach {
                usages[it.entry] = ProjectUsageContainer(project, it.entry)
            }
        }
        objectIsApplicable.values.forEach { usageContainers ->
            usageContainers.values.forEach {
                // Read only for its side effect: computing validation fills the cache and loads
                // each attached lazy object.
                it.isApplicable
            }
        }
        XdPlugin.all().asSequence().forEach { appTagService.assignTags(it) }
    }

    /**
     * The script must have been loaded in this thread's transaction, or popObjectFromTransaction
     * throws.
     */
    fun scriptAdded(script: XdPluginEntry) {
        scriptingObjects[script] = popObjectFromTransaction(script)
    }

    fun scriptRemoved(script: XdPluginEntry) {
        doRemoveObject(script)
    }

    /**
     * For example, if B depends on A, both were loaded in this transaction and only A was updated,
     * A is handled first and then B's container is rebuilt too.
     */
    fun scriptModifiedOrRenamed(current: XdPluginEntry) {
        fun processScriptModification(script : XdPluginEntry) {
            doRemoveObject(script)
            objectIsApplicable.values.forEach { usageContainers ->
                usageContainers[script]?.reset()
            }
            // Removal happens first, so the old object's destroy notification fires before the new
            // ready container announces itself.
            scriptingObjects[script] = popObjectFromTransaction(script)
        }
        processScriptModification(current)
        // The filter yields a new map, so popping entries inside the loop does not disturb the
        // iteration.
        currentlyProcessedObjects.get().filter { !it.value.scriptUpdatedInCurrentTransaction && it.value.dependsOn.contains(current) }.keys.forEach { script ->
            processScriptModification(script)
        }
    }

    /**
     * Replaces any existing usage for this pair, dropping its cached problems.
     */
    fun scriptAttached(script: XdPluginEntry, project: XdProject) {
        val usages = objectIsApplicable.getOrPut(project) { ConcurrentHashMap() }
        usages[script] = ProjectUsageContainer(project, script)
    }

    fun scriptDetached(script: XdPluginEntry, project: XdProject) {
        objectIsApplicable[project]?.remove(script)
    }

    fun projectRemoved(project: XdProject) {
        objectIsApplicable.remove(project)
    }

    fun issueLinkPrototypeAdded(issueLinkPrototype: XdIssueLinkPrototype) {
        linkPrototypeAddedOrRemoved(issueLinkPrototype)
    }

    fun issueLinkPrototypeRemoved(issueLinkPrototype: XdIssueLinkPrototype) {
        linkPrototypeAddedOrRemoved(issueLinkPrototype)
    }

    /**
     * Both the old and the new name are invalidated, since objects may require either.
     */
    fun issueLinkPrototypeChanged(old: XdIssueLinkPrototype, current: XdIssueLinkPrototype) {
        linkPrototypeAddedOrRemoved(old)
        linkPrototypeAddedOrRemoved(current)
    }

    private fun linkPrototypeAddedOrRemoved(issueLinkPrototype: XdIssueLinkPrototype) {
        // Link types are matched under the single type name of XdIssueLinkPrototype's entity type.
        customFieldOrLinkTypeAddedOrRemoved(setOf(XdIssueLinkPrototype.entityType), issueLinkPrototype.name)
    }

    fun entityAdded(entity: XdEntity) {
        entityAddedOrRemoved(entity, false)
    }

    fun entityRemoved(entity: XdEntity) {
        entityAddedOrRemoved(entity, true)
    }

    /**
     * Passing null resets every matching usage, whatever its current applicability.
     */
    fun entityChanged(old: XdEntity) {
        entityAddedOrRemoved(old)
    }

    /**
     * False on add resets only usages that currently fail validation, and true on removal resets
     * only those that currently pass; null resets all matches.
     */
    private fun entityAddedOrRemoved(entity: XdEntity, resetApplicableFrom : Boolean? = null) {
        invalidateIsApplicable(resetApplicableFrom, LoadedPluggableObjectsLocalEntityAddedOrRemovedClosure(entity))
    }

    fun customFieldAdded(pcf: XdProjectCustomField) {
        customFieldAddedOrRemoved(pcf, false)
    }

    fun customFieldRemoved(pcf: XdProjectCustomField) {
        customFieldAddedOrRemoved(pcf, true)
    }

    /**
     * Treated as removal of the old field followed by addition of the new one.
     */
    fun customFieldChanged(old: XdProjectCustomField, current: XdProjectCustomField) {
        customFieldRemoved(old)
        customFieldAdded(current)
    }

    fun customFieldValueAdded(pcfs: Iterable<XdProjectCustomField>, name: String) {
        fieldValueAddedOrRemoved(pcfs, name, false)
    }

    fun customFieldValueRemoved(pcfs: Iterable<XdProjectCustomField>, name: String) {
        fieldValueAddedOrRemoved(pcfs, name, true)
    }

    /**
     * Treated as removal of the old value name followed by addition of the new one.
     */
    fun customFieldValueChanged(pcfs: Iterable<XdProjectCustomField>, oldName: String, currentName: String) {
        fieldValueAddedOrRemoved(pcfs, oldName, true)
        fieldValueAddedOrRemoved(pcfs, currentName, false)
    }

    private fun customFieldAddedOrRemoved(pcf: XdProjectCustomField, resetApplicableFrom: Boolean? = null) {
        customFieldOrLinkTypeAddedOrRemoved(
            getCompatibleWfTypeNames(pcf.prototype), pcf.prototype.name, resetApplicableFrom
        )
    }

    private fun customFieldOrLinkTypeAddedOrRemoved(typeNames: Set<String>, name: String, resetApplicableFrom: Boolean? = null) {
        invalidateIsApplicable(resetApplicableFrom, LoadedPluggableObjectsLocalCustomFieldOrLinkTypeAddedOrRemovedClosure(typeNames, name))
    }

    private fun fieldValueAddedOrRemoved(pcfs: Iterable<XdProjectCustomField>, valueName: String, resetApplicableFrom: Boolean? = null) {
        // An empty collection does nothing; type names come from the first field's prototype, and
        // field names are lowercased.
        val prototype = pcfs.firstOrNull()?.prototype ?: return
        val typeNames = getCompatibleWfTypeNames(prototype)
        val names = pcfs.map { it.prototype.name.lowercase() }.toSet()
        invalidateIsApplicable(resetApplicableFrom, LoadedPluggableObjectsLocalFieldValueAddedOrRemovedClosure(typeNames, names, valueName))
    }

    /**
     * Only objects that are RequirementsContainer and pass the filter qualify; when
     * resetApplicableFrom is set, reading isApplicable may compute and cache problems just before
     * reset clears them.
     */
    private fun invalidateIsApplicable(resetApplicableFrom: Boolean?, objectsFilter: (RequirementsContainer) -> Boolean) {
        objectIsApplicable.values.forEach { objectUsages ->
            objectUsages.values.filter {
                val container = it.scriptingObject
                container is RequirementsContainer && objectsFilter(container) &&
                        (resetApplicableFrom == null || it.isApplicable == resetApplicableFrom)
            }.forEach {
                it.reset()
            }
        }
    }

    private fun getCompatibleWfTypeNames(prototype: XdCustomFieldPrototype): Set<String> {
        // Names of the workflow types compatible with the prototype's value type.
        val valueType = prototype.type.valueType
        // A value type whose lowercase form is primitive yields only that lowercase name; one
        // listed in enumFieldCompatibleTypes, say "X", yields {"X", "EnumField"}.
        return if (YPrimitiveType.primitiveTypes.contains(valueType.lowercase())) setOf(valueType.lowercase())
            else if (enumFieldCompatibleTypes.contains(valueType)) setOf(valueType, "EnumField")
            else setOf(valueType)
    }

    /**
     * Each listener call is wrapped in its own try block, so an Exception from one listener is
     * logged and the rest still run.
     */
    internal fun notifyListeners(so : PluggableObject?, method : ScriptingObjectListener.(PluggableObject) -> Unit ) {
        if (so == null) {
            return  // do nothing - the object is not loaded.
        }
        listeners.forEach { listener ->
            try {
                listener.method(so)
            } catch (e: Exception) {
                logger.error(e, LoadedPluggableObjectsLocalNotifyListenersClosure1x1)
            }
        }
    }

    private fun doRemoveObject(script: XdPluginEntry) {
        // Entries marked isNew are left in place; otherwise removal is followed by destroy, which
        // notifies listeners.
        if (!script.isNew) {
            scriptingObjects.remove(script)?.destroy()
        }
    }

    /**
     * Reading pluggableObject may trigger a lazy load; an erroneous result is rethrown with its
     * cause, and a missing container gives PluggableObjectNotLoadedException.
     */
    fun getScriptingObject(script: XdPluginEntry) : PluggableObject {
        val so = scriptingObjects[script]?.pluggableObject
        if (so is ErroneousObject) {
            throw IllegalStateException("The script has been already evaluated with erroneous pluggable object as a result. Here the result exception is just rethrown since the script has not been changed.", so.e)
        }
        return so ?: throw PluggableObjectNotLoadedException("No loaded scripting object available under name ${script.fullName}")
    }

    /**
     * Results are keyed by the script's full name; an unknown project gives an empty map.
     */
    fun getProblemsForProject(project: XdProject) = objectIsApplicable[project]?.map { (s, p) -> s.fullName.toString() to p.validationProblems }?.toMap() ?: emptyMap()

    /**
     * Matches the exact class with ==, unlike getAvailableObjects, which also accepts subclasses;
     * if stopAt is never found, takeWhile keeps every usage.
     */
    inline fun <reified T : PluggableObject> getAttachedApplicableObjects(project: XdProject, stopAt: PluggableObject? = null): Iterable<T> {
        var attachedObjectNames = if (project.isNew) null else objectIsApplicable[project]?.values
            ?.filter { it.scriptingObject?.javaClass == T::class.java }
        if (stopAt != null)
            attachedObjectNames = attachedObjectNames
                ?.sortedWith(LoadedPluggableObjectsLocalGetAttachedApplicableObjectsLambdaInlinedSortedByClosure20x1()) // sort to get a fixed order
                ?.takeWhile { it.scriptingObject !== stopAt } // get objects that precede stopAt
        return attachedObjectNames
            ?.filter { it.isApplicable }
            ?.filter { it.isActivated }
            ?.map { it.scriptingObject as T } ?: emptyList()
    }

    /**
     * Reads pluggableObject of every container, so any lazy object not loaded yet is loaded here.
     */
    inline fun <reified T : PluggableObject> getAvailableObjects(): Iterable<T> {
        return scriptingObjects.values
            .map { it.pluggableObject }
            .filter { T::class.java.isAssignableFrom(it.javaClass) }
            .map { it as T }
    }

    /**
     * Entries without a container are skipped.
     */
    inline fun <reified T : PluggableObject> getObjectsInPlugin(plugin: XdPlugin): Iterable<T> {
        return plugin.entries.toList()
                .map { scriptingObjects[it] }.filterNotNull()
                .map { it.pluggableObject }
                .filter { T::class.java.isAssignableFrom(it.javaClass) }
                .map { it as T }
    }

    fun isApplicable(project: XdProject, xdPluginEntry: XdPluginEntry): Boolean {
        return getValidationProblems(project, xdPluginEntry).isEmpty()
    }

    /**
     * A new project, or a script not attached to the project, yields no problems and so counts as
     * applicable.
     */
    fun getValidationProblems(project: XdProject, xdPluginEntry: XdPluginEntry): Iterable<ValidationProblem> {
        return if (project.isNew) {
            return emptyList()
        } else {
            objectIsApplicable[project]?.get(xdPluginEntry)?.validationProblems ?: emptyList()
        }
    }

    /**
     * Forces validation of every usage in every project that is not cached yet.
     */
    fun getValidationProblems() : Iterable<ValidationProblem> {
        return objectIsApplicable.values.flatMap { it.values }.flatMap { it.validationProblems }
    }

    fun getAppValidationProblems(plugin: XdPlugin) : Iterable<ValidationProblem> {
        return objectIsApplicable.values.flatMap { it.entries }.filter { it.key.plugin == plugin }.flatMap { it.value.validationProblems }
    }

    private val listeners = arrayListOf<ScriptingObjectListener>()

    fun addObjectListener(listener: ScriptingObjectListener) {
        listeners.add(listener)
    }

    fun removeObjectListener(listener: ScriptingObjectListener) {
        listeners.remove(listener)
    }
}

/**
 * A per-thread map of objects loaded in the current transaction; popObjectFromTransaction takes
 * entries out and clearObjectsAssociatedWithTransaction drops the whole map.
 */
internal val currentlyProcessedObjects = ThreadLocal.withInitial { mutableMapOf<XdPluginEntry, LoadedPluggableObjectsLocal.LoadedObjectContainer>() }

/**
 * Returns loaded object containing processed script.
 * Clears it's container from currently processed objects
 *
 * @see [currentlyProcessedObjects]
 * @return ready container of the script together with its dependencies
 */
internal fun popObjectFromTransaction(script: XdPluginEntry): LoadedPluggableObjectsLocal.ReadyObjectContainer {
    // The timestamp comes from the loaded object's own entry, and resolving dependsOn drops
    // dependencies that no longer exist.
    return currentlyProcessedObjects.get().run {
        remove(script)?.let {
            loadedPluggableObjectsLocal.ReadyObjectContainer(it.pluggableObject, it.pluggableObject.xdPluginEntry.updated).apply {
                dependsOn.addAll(it.dependsOn)
            }
        }
    } ?: error("Object ${script.fullName} is not being processed in the current transaction")
}

/**
 * Destroys container for currently processed objects
 *
 * @see [currentlyProcessedObjects]
 */
fun clearObjectsAssociatedWithTransaction() {
    // The next get on this thread starts with a fresh empty map.
    currentlyProcessedObjects.remove()
}

/**
 * Resolves the bean by its service name on each read.
 */
val loadedPluggableObjectsLocal: LoadedPluggableObjectsLocal get() =
        ServiceLocator.getBean("loadedPluggableObjectsLocal") as LoadedPluggableObjectsLocal
