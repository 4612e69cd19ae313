/*
 * Spring component that picks a NoSuchValueProblemProvider by the resolver's type name and falls
 * back to a default provider when none matches.
 */
package jetbrains.youtrack.scripts.checker

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.checker.problem.ValidationProblem
import jetbrains.youtrack.scripts.requirement.TypeRequirement
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component("scriptProblemProvider")
class ScriptProblemProvider {
    /**
     * Set by Spring through setProviders. Calling createProblem before injection throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var noSuchValueProviders: Map<String, NoSuchValueProblemProvider>

    private val defaultProvider = DefaultNoSuchValueProblemProvider()

    /**
     * The lookup is lowercased, so "User" and "user" reach the same provider.
     */
    fun createProblem(project: XdProject, requirement: TypeRequirement, typeResolver: EntityValueResolver, value: String): ValidationProblem
            = (noSuchValueProviders[typeResolver.typeName.lowercase()] ?: defaultProvider)
            .createProblem(project, requirement, typeResolver, value)

    @Autowired
    fun setProviders(providers: Collection<NoSuchValueProblemProvider>) {
        // If two providers share a type name, ignoring case, associateBy keeps the last one.
        noSuchValueProviders = providers.associateBy { it.entityType.lowercase() }
    }

}
