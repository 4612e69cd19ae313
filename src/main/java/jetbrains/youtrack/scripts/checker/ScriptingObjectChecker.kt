/*
 * Checks one pluggable object's requirements against a project and gathers every mismatch as a
 * validation problem. An incompatible plugin stops the check early with one version problem.
 * Otherwise the applicability checks run first. Then, inside the object's own context, each
 * requirement goes through the TypeChecker. The TypeChecker calls back into this class's listener
 * methods, and each of those appends one problem to the shared list that check returns.
 */
package jetbrains.youtrack.scripts.checker

import jetbrains.youtrack.api.scripts.wrappers.TypedValueResolver
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.persistent.getCachedValue
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.persistent.XdUndefinedUser
import jetbrains.youtrack.scripts.checker.problem.BadCardinalityProblem
import jetbrains.youtrack.scripts.checker.problem.BadTypeNameProblem
import jetbrains.youtrack.scripts.checker.problem.IncompatibleVersionProblem
import jetbrains.youtrack.scripts.checker.problem.NoSuchFieldProblem
import jetbrains.youtrack.scripts.checker.problem.NoSuchIssueLinkProblem
import jetbrains.youtrack.scripts.checker.problem.ValidationProblem
import jetbrains.youtrack.scripts.model.PluggableObject
import jetbrains.youtrack.scripts.model.RequirementsContainer
import jetbrains.youtrack.scripts.model.RequirementsValidationContext
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder
import jetbrains.youtrack.scripts.requirement.FieldRequirement
import jetbrains.youtrack.scripts.requirement.TypeRequirement
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver
import jetbrains.youtrack.scripts.wrappers.ValueResolveUtil

class ScriptingObjectChecker(
        val pluggableObject: PluggableObject,
        val requirementsContainer: RequirementsContainer,
        val project: XdProject,
        internal val resolveUtil: ValueResolveUtil) : TypeProblemListener {

    /**
     * Filled by check and by every listener callback, and returned as is. It is kept per instance
     * and nothing here clears it.
     */
    private val problems = ArrayList<ValidationProblem>()

    /**
     * This object is passed in as the listener, so every mismatch the checker finds lands in
     * problems.
     */
    internal val checker = getTypeChecker(resolveUtil, this)

    private val scriptPackage = pluggableObject.xdPluginEntry.plugin

    fun check(): Iterable<ValidationProblem> {
        val scriptingObject = pluggableObject
        if (!scriptPackage.isCompatible) {
            // When the plugin is incompatible, no other check runs. checkNotNull throws
            // IllegalStateException if the minimal API version is null here.
            return listOf(IncompatibleVersionProblem(XdPlugin.apiVersion, checkNotNull(scriptPackage.minimalApiVersion) { "It was != null milliseconds ago" }))
        }
        // Problems from all applicability checks are added before any requirement is checked, and
        // they do not stop requirement checking.
        problems.addAll(applicabilityChecks.checks.flatMap { it.check(project, scriptingObject) })
        scriptingObject.runInContext {
            // The validation context is set before resolvers run so that resolution can see it. It
            // is removed in the finally block.
            scriptingContextHolder.set(RequirementsValidationContext(scriptingObject, project))
            try {
                // The undefined user is fetched through a cache keyed by name and then used as the
                // temporary server principal while the requirements are resolved.
                val undefinedUser = getCachedValue("undefinedUser") { XdUndefinedUser.get() };
                principalManager.setTemporaryServerPrincipal(undefinedUser);
                requirementsContainer.requirements.forEach {
                    checker.check(it, resolveUtil.getProjectEntityValueResolver(null, project, it.name ?: "", false))
                }
            } finally {
                // Both resets sit in finally, so an exception from a requirement check still
                // clears the principal and the context.
                principalManager.unsetTemporaryServerPrincipal();
                scriptingContextHolder.remove()
            }
        }
        return problems
    }

    override fun noSuchField(typeRequirement: TypeRequirement, fieldRequirement: FieldRequirement) {
        val expectedType = fieldRequirement.type.name
        // A missing field whose required type is the issue-link prototype or the issue entity type
        // is reported as a missing issue link. Any other missing field becomes a
        // NoSuchFieldProblem.
        if (expectedType == XdIssueLinkPrototype.entityType || expectedType == XdIssue.entityType) {
            problems.add(NoSuchIssueLinkProblem(requirementsContainer, project, typeRequirement, fieldRequirement))
        } else {
            problems.add(NoSuchFieldProblem(requirementsContainer, project, typeRequirement, fieldRequirement))
        }
    }

    override fun noSuchValue(typeRequirement: TypeRequirement, typeResolver: EntityValueResolver, value: String) {
        // Building the problem is left to scriptProblemProvider, which receives the resolver and
        // the value that could not be found.
        problems.add(scriptProblemProvider.createProblem(project, typeRequirement, typeResolver, value))
    }

    override fun badTypeName(fieldRequirement: FieldRequirement, resolver: TypedValueResolver) {
        problems.add(BadTypeNameProblem(fieldRequirement, resolver))
    }

    override fun badCardinality(fieldRequirement: FieldRequirement, resolver: TypedValueResolver) {
        problems.add(BadCardinalityProblem(fieldRequirement, resolver))
    }
}
