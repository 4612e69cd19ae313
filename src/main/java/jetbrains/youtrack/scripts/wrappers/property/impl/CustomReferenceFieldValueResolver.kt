/*
 * Resolves, for scripts, an issue custom field whose values are entities, building on
 * ReferencePropertyValueResolver. Reads go through the base resolver, and fixStringValue then
 * fills a wrapper's string values from the field settings of the issue's own project. Writes
 * unwrap the value and check visibility and editability before delegating to the prototype. Access
 * checks find the project field through the prototype for the issue's project; if there is none,
 * the field is treated as inaccessible.
 */
package jetbrains.youtrack.scripts.wrappers.property.impl

import jetbrains.charisma.customfields.accessControl.AccessControlDomain
import jetbrains.charisma.customfields.complex.user.UserFieldType
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.AssociationEndMetaData
import jetbrains.mps.internationalization.runtime.LocalizationObject
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.util.fromXdEntity
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.scripts.Localization
import jetbrains.youtrack.scripts.model.operationMode
import jetbrains.youtrack.scripts.wrappers.EnumReferenceResolver
import jetbrains.youtrack.scripts.wrappers.PersistentEntityWrapper
import jetbrains.youtrack.scripts.wrappers.ReferencePropertyValueResolver
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

class CustomReferenceFieldValueResolver(
        iterableWrapperFactory: IterableWrapperFactory?,
        associationEndMetaData: AssociationEndMetaData,
        val xdProject: XdProject,
        val projectCustomField: XdProjectCustomField,
        val prototype: XdCustomFieldPrototype,
        enumReferenceResolver: EnumReferenceResolver<*>?)
    : ReferencePropertyValueResolver(iterableWrapperFactory, xdProject.entity, associationEndMetaData, enumReferenceResolver) {

    override fun resolveEnumReference(enumReference: String): Any? {
        // The base resolver is tried first. If it returns null, the string is parsed by the
        // project field, but only when canSetValueString accepts it. Example: "X" unknown to the
        // base and accepted by the field goes to createValueFromString and is converted with
        // fromXdEntity. If it is rejected, or createValueFromString yields null, the result is
        // null.
        return super.resolveEnumReference(enumReference) ?: if (projectCustomField.canSetValueString(enumReference)) {
            projectCustomField.createValueFromString(enumReference)?.fromXdEntity()
        } else {
            null
        }
    }

    override fun get(entity: Entity): Any? = super.get(entity).fixStringValue(entity)

    override fun getOldValue(entity: TransientEntity) = super.getOldValue(entity).fixStringValue(entity)

    private fun Any?.fixStringValue(entity: Entity): Any? {
        if (this is PersistentEntityWrapper) {
            // The project comes from the issue passed in, not from xdProject. If the prototype is
            // not attached to that project, the wrapper is returned without string values set.
            val field = prototype.getProjectCustomField((entity.toXd<XdIssue>()).project) ?: return this
            val fieldValue = this.entity
            // The localized string is the field renderer's presentation at PRIMITIVE detail level.
            this.entityStringValue_l10n = field.valueRenderer.getPresentation(fieldValue, DetalizationLevel.PRIMITIVE)

            fieldValue.toXd<XdEntity>().let {
                // Only values that are XdField get an English string value; other entity values
                // keep whatever entityStringValue_en they had.
                if (it is XdField) {
                    this.entityStringValue_en = it.name
                }
            }
        }
        // Values that are not wrappers, including null, pass through unchanged.
        return this
    }

    override fun isAccessible(entity: Entity, user: Entity?, write: Boolean): Boolean {
        // With no user there is no access at all, for both read and write.
        if (user != null) {
            val issue = entity.toXd<XdIssue>()
            val field = prototype.getProjectCustomField(issue.project)
            return if (field != null) {
                field.isAccessibleInIssue(if (write) Operation.UPDATE else Operation.READ, issue, user.toXd<XdUser>())
            } else {
                false
            }
        } else {
            return false
        }
    }

    override fun set(entity: Entity, value: Any?) {
        val unwrapped = unwrap(value)
        val type = prototype.type
        val issue = entity.toXd<XdIssue>()
        // A missing project field counts as not visible, which makes set throw below.
        val isFieldVisible = prototype.getProjectCustomField(issue.project)?.isVisibleInIssue(issue) ?: false
        // On import user fields only need to be visible; the edit checks are skipped
        val valueMayBeSet = if (type is UserFieldType && operationMode.currentControlDomain == AccessControlDomain.IMPORT) {
            isFieldVisible
        } else {
            // This runs before the canSetValue check and uses !!, so a missing project field fails
            // here with a NullPointerException rather than the localized error.
            assertCanSetValue(issue)
            type.canSetValue(issue, prototype, unwrapped) && isFieldVisible
        }
        if (valueMayBeSet) {
            prototype.setValue(issue, unwrapped)
        } else {
            // Any refused write ends here, with a localized error naming the prototype.
            throw LocalizedLogicException(LocalizationObject(Localization.cantSetValue, prototype.name))
        }
    }

    private fun assertCanSetValue(entity: XdIssue) {
        prototype.getProjectCustomField(entity.project)!!.assertCanBeEdited()
    }
}
