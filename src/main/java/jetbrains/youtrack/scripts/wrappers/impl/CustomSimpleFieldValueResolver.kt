/*
 * Resolves an issue's primitive custom field for scripts by reading and writing through the field
 * prototype instead of a stored entity property. Old values have special handling for text and
 * period fields. Access follows the project field's read or update permission. Writes must pass
 * the type's value check and then the editability assertion.
 */
package jetbrains.youtrack.scripts.wrappers.impl

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.simple.common.textFieldType
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.timeTracking.timeTrackingProvider
import jetbrains.youtrack.core.l10n.LocalizationObject
import jetbrains.youtrack.core.l10n.LocalizedLogicException
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.scripts.Localization
import jetbrains.youtrack.scripts.meta.YPrimitiveType
import kotlinx.dnq.toXd

class CustomSimpleFieldValueResolver(iterableWrapperFactory: IterableWrapperFactory?,
                                     val prototype: XdCustomFieldPrototype
)
    : SimplePropertyValueResolver(iterableWrapperFactory,
        prototype.id,
        YPrimitiveType.getPrimitiveTypeName(prototype.type.name)) {

    override fun get(entity: Entity): Any? {
        // Reads through the prototype, so the entity must map to an XdIssue.
        return wrap(prototype.getValue(entity.toXd() as XdIssue))
    }

    override fun getOldValue(entity: TransientEntity): Any? {
        if (prototype.type == textFieldType) {
            // Text field values are read from the stored blob instead of the parent's old-value
            // lookup.
            return this.getBlobOldValue(entity)
        }

        val oldValue = super.getOldValue(entity)
        return if (timeTrackingProvider.isPeriodField(prototype.entity) && oldValue != null) {
            // A period field's old value is an Int and is converted back to a period; null stays
            // null.
            timeTrackingProvider.getPeriod(oldValue as Int)
        } else oldValue
    }

    override fun has(entity: Entity): Boolean {
        return prototype.getValue(entity.toXd() as XdIssue) != null
    }

    /**
     * A null user, or a project without this field, always denies access; a write checks UPDATE
     * and a read checks READ.
     */
    override fun isAccessible(entity: Entity, user: Entity?, write: Boolean): Boolean {
        if (user == null) return false
        val issue = entity.toXd() as XdIssue
        val projectCustomField = prototype.getProjectCustomField(issue.project) ?: return false
        return projectCustomField.isAccessibleInIssue(if (write) Operation.UPDATE else Operation.READ, issue, user.toXd() as XdUser)
    }

    override fun set(entity: Entity, value: Any?) {
        val unwrappedValue = unwrap(value)
        val issue = entity.toXd() as XdIssue
        // Unlike the reference resolver, this checks the type first and asserts editability only
        // after that check passes. No visibility check is made.
        if (prototype.type.canSetValue(issue, prototype, unwrappedValue)) {
            assertCanSetValue(issue)
            prototype.setValue(issue, unwrappedValue)
        } else {
            throw LocalizedLogicException(LocalizationObject(Localization.cantSetValue, prototype.name))
        }
    }

    private fun assertCanSetValue(issue: XdIssue) {
        // The non-null assertion throws NullPointerException if the issue's project has no such
        // field.
        prototype.getProjectCustomField(issue.project)!!.assertCanBeEdited()
    }
}
