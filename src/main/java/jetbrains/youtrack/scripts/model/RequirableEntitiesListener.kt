/*
 * Forwards added and removed users, groups, projects, tags and saved queries to
 * loadedPluggableObjectsLocal. An update is forwarded only when the one chosen property of that
 * entity type changed.
 */
package jetbrains.youtrack.scripts.model

import com.jetbrains.teamsys.dnq.database.EntityOperations
import com.jetbrains.teamsys.dnq.database.reattachTransient
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdSavedQuery
import kotlin.reflect.KMutableProperty1
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import org.springframework.stereotype.Service

@Service
class RequirableEntitiesListener : BaseWorkflowEntityListener<XdEntity>(XdUser, XdUserGroup, XdProject, XdIssueTag, XdSavedQuery) {

    /**
     * Maps each entity type name to the name of the single property whose change matters. The map
     * is built once per listener instance.
     */
    private val meaningfulProps = listOf<Pair<XdNaturalEntityType<*>, KMutableProperty1<*, *>>>(
            XdUser to RequirableEntitiesListenerMeaningfulPropsClosure,
            XdUserGroup to RequirableEntitiesListenerMeaningfulPropsClosure2,
            XdProject to RequirableEntitiesListenerMeaningfulPropsClosure3,
            XdIssueTag to RequirableEntitiesListenerMeaningfulPropsClosure4,
            XdSavedQuery to RequirableEntitiesListenerMeaningfulPropsClosure5
    ).map { (entity, prop) -> entity.entityType to prop.name }.toMap()

    override fun added(added: XdEntity) {
        loadedPluggableObjectsLocal.entityAdded(added)
    }

    override fun removed(removed: XdEntity) {
        loadedPluggableObjectsLocal.entityRemoved(removed)
    }

    override fun updated(old: XdEntity, current: XdEntity) {
        // Entity types missing from the map are ignored. Otherwise the old entity is reattached
        // with reattachTransient and checked for a change in that property.
        meaningfulProps[old.entity.type]?.let { s ->
            if (EntityOperations.hasChanges(old.entity.reattachTransient(), s)) {
                // Only the old state is passed on.
                loadedPluggableObjectsLocal.entityChanged(old)
            }
        }
    }
}
