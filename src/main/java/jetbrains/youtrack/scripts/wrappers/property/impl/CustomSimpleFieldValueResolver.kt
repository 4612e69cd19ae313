/*
 * Gives scripts read and write access to an issue custom field holding a primitive value. The
 * property name is the prototype id, and the type name is mapped through YPrimitiveType. Current
 * values are read from the prototype and wrapped. Old values come from the base resolver and are
 * turned into periods for time-tracking period fields. Every method converts the entity to an
 * XdIssue, and access is decided by the prototype's project field for that issue's project.
 */
package jetbrains.youtrack.scripts.wrappers.property.impl

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.persistence.customfields.meta.YPrimitiveType
import jetbrains.charisma.timeTracking.timeTrackingProvider
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.internationalization.runtime.LocalizationObject
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.scripts.Localization
import jetbrains.youtrack.scripts.wrappers.SimplePropertyValueResolver
import kotlinx.dnq.toXd

class CustomSimpleFieldValueResolver(iterableWrapperFactory: IterableWrapperFactory?, private val prototype: XdCustomFieldPrototype) : SimplePropertyValueResolver(iterableWrapperFactory, prototype.id, YPrimitiveType.getPrimitiveTypeName(prototype.type.name)) {

    override fun get(entity: Entity) = wrap(prototype.getValue(entity.toXd<XdIssue>()))

    override fun getOldValue(entity: TransientEntity): Any? {
        val oldValue = super.getOldValue(entity)
        // For period fields the stored old value is taken as an Int and converted with getPeriod.
        // A null old value skips the cast and returns null.
        return if (timeTrackingProvider.isPeriodField(prototype.entity) && oldValue != null) {
            timeTrackingProvider.getPeriod(oldValue as Int)
        } else {
            oldValue
        }
    }

    /**
     * Tests the raw prototype value, without wrapping; true only when it is non-null.
     */
    override fun has(entity: Entity) = prototype.getValue(entity.toXd<XdIssue>()) != null

    override fun isAccessible(entity: Entity, user: Entity?, write: Boolean): Boolean {
        // With no user there is no access; without a project field for the issue's project there
        // is none either.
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
        val issue = entity.toXd<XdIssue>()
        // Order matters: the type's check comes first, then the edit assertion, and only then is
        // the value written. There is no visibility check here.
        if (prototype.type.canSetValue(issue, prototype, unwrapped)) {
            assertCanSetValue(issue)
            prototype.setValue(issue, unwrapped)
        } else {
            throw LocalizedLogicException(LocalizationObject(Localization.cantSetValue, prototype.name))
        }
    }

    private fun assertCanSetValue(entity: XdIssue) {
        // The !! requires a project field for the issue's project; without one this throws a
        // NullPointerException before the value is set.
        prototype.getProjectCustomField(entity.project)!!.assertCanBeEdited()
    }
}
