/*
 * Checks scripting objects against a project and reports which plugin entries have validation
 * problems. A plugin applies to a project only when every one of its entries does.
 * getBrokenObjectsForChange compares problems before and after a trial change. Before the change
 * it reads cached problems. After the change it recomputes them by calling checkObject on each
 * active entry. An entry's checkObject turns a load failure into a ParseErrorProblem, or else runs
 * ScriptingObjectChecker on the loaded object.
 */
package jetbrains.youtrack.scripts.checker

import jetbrains.charisma.main.isEmpty
import jetbrains.charisma.main.isNotEmpty
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.revert
import jetbrains.youtrack.scripts.checker.problem.ParseErrorProblem
import jetbrains.youtrack.scripts.checker.problem.ValidationProblem
import jetbrains.youtrack.scripts.model.PluggableObject
import jetbrains.youtrack.scripts.model.RequirementsContainer
import jetbrains.youtrack.scripts.model.loadedPluggableObjectsLocal
import jetbrains.youtrack.scripts.persistent.activatedInProject
import jetbrains.youtrack.scripts.persistent.activePluginEntries
import jetbrains.youtrack.scripts.persistent.pluggableObject
import jetbrains.youtrack.scripts.requirement.TypeRequirement
import jetbrains.youtrack.scripts.wrappers.valueResolveUtil
import kotlinx.dnq.query.asSequence

/**
 * Recomputes problems for each active entry through checkObject instead of reading the cached
 * per-project problem map.
 */
private fun XdProject.getScriptingObjectsWithProblemsIgnoreCache(): List<XdPluginEntry> =
    activePluginEntries
            .filter { it.pluggableObject?.checkObject(this).isNotEmpty() }

/**
 * Problems are cached by entry full name. Only names with a non-empty problem list are kept, and
 * names with no matching XdPluginEntry are dropped.
 */
private fun XdProject.getScriptingObjectsWithProblems(): Iterable<XdPluginEntry> =
        loadedPluggableObjectsLocal.getProblemsForProject(this)
                .filterValues { it.isNotEmpty() }
                .mapNotNull { XdPluginEntry.findByFullName(it.key) }

fun XdPlugin.hasBrokenScriptingObjects(project: XdProject) = !isApplicableTo(project)

private fun XdPluginEntry.isApplicableTo(project: XdProject) =
        loadedPluggableObjectsLocal.isApplicable(project, this)

/**
 * all stops at the first inapplicable entry. A plugin with no entries counts as applicable.
 */
fun XdPlugin.isApplicableTo(project: XdProject) = entries.asSequence().all { it.isApplicableTo(project) }

// Applies the change in a new transaction, collects the newly broken objects and reverts the transaction
fun Iterable<XdProject>.getBrokenObjectsForChange(change: () -> Unit): Iterable<XdPluginEntry> {
    return DnqUtils.getTransientStore().transactional(isNew = true) {
        // The baseline is taken before change() runs, so objects that were already broken are
        // removed from the result.
        val existingProblems = flatMap { it.getScriptingObjectsWithProblems() }.distinct()
        change()
        // The result is computed before revert(), while the change is still visible to the checks.
        val brokenObjects = flatMap { it.getScriptingObjectsWithProblemsIgnoreCache() }.distinct().minus(existingProblems)
        revert()
        brokenObjects
    }
}

fun XdPluginEntry.checkObject(p: XdProject): Iterable<ValidationProblem> {
    // Any exception thrown while loading the script becomes a single ParseErrorProblem and does
    // not propagate.
    val scriptingObject = try {
        loadedPluggableObjectsLocal.getScriptingObject(this)
    } catch (e: Exception) {
        return listOf(ParseErrorProblem(e))
    }
    return scriptingObject.checkObject(p)
}

fun PluggableObject.checkObject(project: XdProject): Iterable<ValidationProblem> =
        ScriptingObjectChecker(this, this as? RequirementsContainer ?: object : RequirementsContainer {
            override var requirements: List<TypeRequirement> = mutableListOf()
        }, project, valueResolveUtil).check()

fun PluggableObject?.isValid(project: XdProject): Boolean {
    // A null object is treated as valid. isEnabled likewise treats null as enabled.
    if (this == null) return true
    return checkObject(project).isEmpty()
}

fun PluggableObject?.isEnabled(project: XdProject): Boolean {
    if (this == null) return true
    return xdPluginEntry.activatedInProject(project)
}
