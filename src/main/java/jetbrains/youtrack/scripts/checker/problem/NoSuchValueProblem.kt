/*
 * Reports that a script expects a value that the project's field lacks. The key, message, equality
 * and hash are all derived from the resolver and the expected value. When the resolver is a custom
 * reference field resolver, the key names the field prototype, and the quick fix adds the value to
 * the project's own copy of that field.
 */
package jetbrains.youtrack.scripts.checker.problem

import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.checker.problem.fix.AddValueToCustomFieldFix
import jetbrains.youtrack.scripts.checker.problem.fix.QuickFix
import jetbrains.youtrack.scripts.requirement.TypeRequirement
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver
import jetbrains.youtrack.scripts.wrappers.impl.CustomReferenceFieldValueResolver

open class NoSuchValueProblem(val project: XdProject,
                              val typeRequirement: TypeRequirement?,
                              val entityValueResolver: EntityValueResolver?,
                              val expectedValue: String) : ValidationProblem() {

    override val global: Boolean = false
    override val problemKey: String
        get() {
            // For any other resolver, or none, s is null, and interpolation yields
            // "value_null_<value>". Such problems with the same value therefore share one key,
            // whatever field they concern.
            val s = entityValueResolver?.let {
                if (it is CustomReferenceFieldValueResolver) {
                    it.prototype.name
                } else {
                    null
                }
            }
            return "value_${s}_${expectedValue}"
        }

    override val message: String
        get() = localizer.localizedMsg("NoSuchValueProblem.Add_value_{0}_to_the_field_{1}", expectedValue, entityValueResolver?.typeName ?: "")

    override val quickFixes: Iterable<QuickFix>
        get() {
            return if (entityValueResolver is CustomReferenceFieldValueResolver) {
                // If the prototype is not attached to this project, there is no field to add the
                // value to, so no fix is offered.
                val projectCustomField = entityValueResolver.prototype.getProjectCustomField(project)
                if (projectCustomField == null) {
                    emptyList()
                } else listOf(AddValueToCustomFieldFix(projectCustomField, expectedValue))
            } else super.quickFixes
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || ((other) !is NoSuchValueProblem)) return false
        // Resolvers count as equal when their typeName matches, including when both are null.
        // hashCode hashes the same typeName, so equal problems hash alike.
        return project == other.project &&
                equalsEntityValueResolver(other.entityValueResolver) &&
                expectedValue == other.expectedValue
    }

    override fun hashCode(): Int {
        return project.hashCode() xor (entityValueResolver?.typeName?.hashCode() ?: 0) xor
                expectedValue.hashCode()
    }

    private fun equalsEntityValueResolver(that: EntityValueResolver?): Boolean {
        return entityValueResolver?.typeName == that?.typeName
    }
}
