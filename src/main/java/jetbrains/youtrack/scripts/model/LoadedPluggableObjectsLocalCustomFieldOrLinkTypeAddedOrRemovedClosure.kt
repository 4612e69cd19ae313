/*
 * Checks whether a requirements container's requirement named Issue has a field whose type name is
 * in the given set and whose name matches the given name, ignoring case.
 */
package jetbrains.youtrack.scripts.model

import java.util.Locale

internal class LoadedPluggableObjectsLocalCustomFieldOrLinkTypeAddedOrRemovedClosure(val typeNames: Set<String>, val name: String) : Function1<RequirementsContainer, Boolean> {
    override fun invoke(requirementsContainer: RequirementsContainer): Boolean {
        // Without an Issue requirement the container cannot match, so the result is false.
        val issueTypeReq = requirementsContainer.requirements.firstOrNull { requirement -> requirement.name == "Issue" }
                ?: return false
        // Both names are lowercased with the root locale, so "State" matches "state"; a field with
        // a null name never matches.
        return issueTypeReq.fields.any { field2 -> typeNames.contains(field2.type.name) && field2.name?.lowercase(Locale.ROOT) == name.lowercase(Locale.ROOT) }
    }

}
