/*
 * Checks whether a container's Issue requirement has a field whose type name is in one set, whose
 * lowercased name is in another, and whose type values include a given value.
 */
package jetbrains.youtrack.scripts.model

import java.util.Locale

internal class LoadedPluggableObjectsLocalFieldValueAddedOrRemovedClosure(private val typeNames: Set<String>, private val names: Set<String>, private val valueName: String) : Function1<RequirementsContainer, Boolean> {
    override fun invoke(requirementsContainer: RequirementsContainer): Boolean {
        // Without an Issue requirement the result is false.
        val issueTypeReq = requirementsContainer.requirements.firstOrNull { requirement -> requirement.name == "Issue" }
                ?: return false
        // Only the field name is lowercased, so the names set must hold lowercase entries to
        // match; a type with null values never matches.
        return issueTypeReq.fields.any { field ->
            typeNames.contains(field.type.name) && names.contains(field.name?.lowercase(Locale.ROOT)) && field.type.values?.contains(valueName) == true
        }
    }

}
