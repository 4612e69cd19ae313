/*
 * Keeps cached per-project custom-field models in step when a custom field prototype is renamed or
 * its localized name changes. On such an update, it takes the holder's lock and, for every project
 * store, builds a fresh workflow field from the prototype. It then swaps that field into the
 * store's list and into both name maps. Other prototype changes are ignored.
 */
package jetbrains.youtrack.scripts.model

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.youtrack.core.persistent.SelfRegisteredXdListener
import jetbrains.youtrack.scripts.access.AccessControlDomain
import jetbrains.youtrack.scripts.ydata.CustomFieldsAccessControl
import jetbrains.youtrack.scripts.ydata.customFieldsAccessControl

import kotlinx.dnq.util.hasChanges

import org.springframework.stereotype.Component

@Component
class YCustomFieldPrototypeListener : SelfRegisteredXdListener<XdCustomFieldPrototype>() {
    override fun updatedSync(old: XdCustomFieldPrototype, current: XdCustomFieldPrototype) {
        if (old.hasChanges(XdCustomFieldPrototype::name) || old.hasChanges(XdCustomFieldPrototype::localizedName)) {
            // try to update underlying cf model

            val cfac = customFieldsAccessControl
            // The list and both maps of every store are changed together under one lock.
            yCustomFieldsHolder.withLock {
                for (fromStore in it.fieldsStore.values) {
                    replace(cfac, fromStore, old, current)
                }
            }
        }
    }

    private fun replace(
            cfac: CustomFieldsAccessControl,
            fromStore: YCustomFieldsHolderImpl.ProjectCFsStore,
            old: XdCustomFieldPrototype,
            current: XdCustomFieldPrototype
    ) {
        // Fields are matched by id, which a rename leaves unchanged; -1 means this store holds no
        // field for the prototype.
        val index = fromStore.fields.indexOfFirst { it.id == old.xdId }

        if (index > -1) {
            val cf = cfac.createCustomField(current, null, null, AccessControlDomain.WORKFLOW)
            fromStore.fields[index] = cf

            // Removal comes before insertion, so an unchanged name still ends mapped to the new
            // field. For example, with name "Priority" kept and localized name "Prio" becoming
            // "Prioritaet", "Priority" is removed then re-added, and "Prio" is dropped for
            // "Prioritaet".
            fromStore.byName.remove(old.name)
            fromStore.byName[current.name] = cf

            // A null localized name on either side just skips that map step.
            old.localizedName?.let {
                fromStore.byLocalizedName.remove(it)
            }
            current.localizedName?.let {
                fromStore.byLocalizedName[it] = cf
            }
        }
    }

}
