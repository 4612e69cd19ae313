/*
 * Caches workflow custom fields for each project entity, plus one global set of link types, and
 * answers lookups by name from those caches. init() takes the write lock, builds the link store,
 * then walks every project: it creates that project's fields, adds fields from each extra
 * provider, and merges the result in through addFields and replaceProjectFields. Readers take no
 * lock. They read the concurrent map and the volatile links reference, and each store is replaced
 * by a new object rather than changed in place. All writers go through withLock; the lock is
 * reentrant, so init can hold it while initLinks and addFields lock again.
 */
package jetbrains.youtrack.scripts.model

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.access.AccessControlDomain
import jetbrains.youtrack.scripts.meta.YCustomField
import jetbrains.youtrack.scripts.meta.YLinkType
import jetbrains.youtrack.scripts.wrappers.PersistentEntityWrapper
import jetbrains.youtrack.scripts.ydata.customFieldsAccessControl

import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.query.asIterable

import mu.KLogging

import org.springframework.stereotype.Component

/**
 * A little helper class that stores meta-information about workflow custom fields.
 */
@Component("yCustomFieldsHolder")
@LocalScoped
class YCustomFieldsHolderImpl : XdEntityListener<XdProjectCustomField>, YCustomFieldsHolder {

    //project entity is the key here
    internal val fieldsStore = ConcurrentHashMap<Entity, ProjectCFsStore>()
    /**
     * Volatile so that readers on other threads see the store that initLinks built; reading it
     * before initLinks has run throws UninitializedPropertyAccessException.
     */
    @Volatile
    private lateinit var linksStore: LinksStore
    /**
     * Serializes writers only; readers never take it.
     */
    internal val writeLock = ReentrantLock()

    override fun getLinks(): Array<YLinkType> {
        return linksStore.links
    }

    override fun get(): Array<YCustomField> {
        // Merges the fields of all projects; a field equal to one in another project's store
        // appears once, and the order of the result is unspecified.
        val set = hashSetOf<YCustomField>()
        fieldsStore.values.forEach {
            set.addAll(it.fields)
        }
        return set.toTypedArray()
    }

    override fun get(project: PersistentEntityWrapper): Array<YCustomField> {
        val entity = project.entity
        // A non-project wrapper fails here instead of just missing the map; a project with no
        // store yields an empty array.
        if (entity.type != XdProject.entityType) {
            throw IllegalArgumentException("Wrapped entity has unexpected type: ${entity.type}, id: ${entity.id}")
        }
        val store = fieldsStore[entity]
        return store?.fields ?: emptyArray()
    }

    override fun getLink(name: String): YLinkType? {
        return linksStore.byName[name]
    }

    override fun getField(project: PersistentEntityWrapper, name: String): YCustomField? {
        val store = fieldsStore[project.entity] ?: return null
        // The system name is tried before the localized name, so if one field's name equals
        // another's localized name, the first field wins; an unknown project gives null.
        return store.byName[name] ?: store.byLocalizedName[name]
    }

    fun init() {
        withLock { h ->
            h.initLinks()
            XdProject.all().asIterable().forEach {
                h.initForProject(it)
            }
        }
    }

    internal fun initLinks() {
        withLock { h ->
            val links = customFieldsAccessControl.loadLinks()
            //TODO: do something here about name conflicts?
            h.linksStore = LinksStore(links.toTypedArray(), links.flatMap {
                val inward = it.inward
                val outward = it.outward
                if (inward != null) {
                    listOf(inward to it, outward to it)
                } else {
                    listOf(outward to it)
                }
            }.toMap())
        }
    }

    private fun initForProject(project: XdProject) {
        val cfac = customFieldsAccessControl
        val cfs = project.fields.asIterable().map {
            cfac.createCustomField(it.prototype, null, null, AccessControlDomain.WORKFLOW)
        }
        val additionalFields =
                cfac.additionalFieldsProviders.flatMap { it.getAdditionalCustomFieldsNoBundles(project.entity) }
        // union drops fields equal to ones already built, keeping the project's own fields first.
        addFields(project, cfs.union(additionalFields))
    }

    internal fun addFields(project: XdProject, toBeAdded: Iterable<YCustomField>) {
        withLock { h ->
            val existing = h.fieldsStore.get(project.entity)
                    ?.fields?.toSet() ?: emptySet<YCustomField>()
            // Set plus only adds, so fields already in the store are never removed here.
            val newFields = existing + toBeAdded
            h.replaceProjectFields(project, newFields)
        }
    }

    internal fun replaceProjectFields(project: XdProject, newFields: Set<YCustomField>) {
        // For duplicate names the last field wins; fields with no localized name are left out of
        // the second map.
        val byName = newFields.associateBy { it.name }.toMutableMap()
        val byLocalizedName = newFields.mapNotNull { field -> field.localizedName?.let { it to field } }.toMap().toMutableMap()
        // One put swaps in a fully built store, so readers see either the old store or the new
        // one; this method takes no lock itself, and addFields calls it under writeLock.
        fieldsStore[project.entity] = ProjectCFsStore(newFields.toTypedArray(), byName, byLocalizedName)
    }

    /**
     * Passes this holder to the action, so callers can write through h while the lock is held.
     */
    internal fun withLock(action: (YCustomFieldsHolderImpl) -> Unit) {
        writeLock.lock()
        try {
            action(this)
        } finally {
            writeLock.unlock()
        }
    }

    override fun addedSync(added: XdProjectCustomField) {
        super.addedSync(added)
    }

    override fun addedSyncBeforeConstraints(added: XdProjectCustomField) {
        super.addedSyncBeforeConstraints(added)
    }

    override fun removedSync(removed: XdProjectCustomField) {
        super.removedSync(removed)
    }

    override fun removedSyncBeforeConstraints(removed: XdProjectCustomField) {
        super.removedSyncBeforeConstraints(removed)
    }

    override fun updatedSync(old: XdProjectCustomField, current: XdProjectCustomField) {
        super.updatedSync(old, current)
    }

    override fun updatedSyncBeforeConstraints(old: XdProjectCustomField, current: XdProjectCustomField) {
        super.updatedSyncBeforeConstraints(old, current)
    }

    companion object : KLogging()

    internal class LinksStore(val links: Array<YLinkType>,
                              val byName: Map<String, YLinkType>)

    internal class ProjectCFsStore(val fields: Array<YCustomField>,
                                   val byName: MutableMap<String, YCustomField>,
                                   val byLocalizedName: MutableMap<String, YCustomField>)
}
