/*
 * Wraps an issue entity for scripts and keeps its typed issue view next to the raw entity. Both
 * the removal check and the field lookup go through that view.
 */
package jetbrains.youtrack.scripts.wrappers

import com.jetbrains.teamsys.dnq.database.EntityOperations
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.scripts.wrappers.PropertyValueResolver
import jetbrains.youtrack.core.annotations.PluginSandbox
import jetbrains.youtrack.core.persistent.issue.XdIssue

import kotlinx.dnq.toXd

/**
 * Wrapper of an issue: its custom fields and links are resolved in the issue's project.
 */
class IssueWrapper(iterableWrapperFactory: IterableWrapperFactory, entity: TransientEntity) : PersistentEntityWrapper(iterableWrapperFactory, entity) {

    val issue: XdIssue = (entity as Entity).toXd()

    /**
     * Counts the issue as removed when the store has removed the entity and also when the issue
     * carries its deleted flag.
     */
    @PluginSandbox
    override fun isRemoved(): Boolean = EntityOperations.isRemoved(entity) || issue.deleted

    override fun getPropertyValueResolverNullable(fieldName: String): PropertyValueResolver? {
        // Field names are resolved against the issue's own project, so custom fields are looked up
        // for that project.
        return valueResolveUtil.getPropertyValueResolver(
            iterableWrapperFactory,
            issue.project,
            entity.type,
            fieldName
        )
    }
}
