/*
 * Reports a saved search that a script names but that does not exist. It reuses the fields kept by
 * NoSuchValueProblem and overrides only the key, prefixed "query_", and the message, which reads
 * the saved-search message key; it adds no quick fixes of its own.
 */
package jetbrains.youtrack.scripts.checker.problem

import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.requirement.TypeRequirement
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver

class NoSuchQuerySearchProblem(project: XdProject,
                               typeRequirement: TypeRequirement?,
                               entityValueResolver: EntityValueResolver?, expectedValue: String)
    : NoSuchValueProblem(project, typeRequirement, entityValueResolver, expectedValue) {

    override val problemKey: String
        get() = "query_$expectedValue"

    override val message: String
        get() = localizer.localizedMsg("NoSuchSavedSearchProblem.No_Saved_Search_found_with_name_{0}", expectedValue)
}
