/*
 * Reports that an issue link type required by a script, named by fieldRequirement, was not found,
 * and proposes fixes for it. Equality rests on the project plus the required name and type shape,
 * so two reports of the same missing link compare equal. quickFixes scans the stored link
 * prototypes to decide whether a create fix is offered, and adds a rename fix when typeRequirement
 * names the issue link entity type.
 */
package jetbrains.youtrack.scripts.checker.problem

import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.main.size
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.scripts.checker.problem.fix.CreateIssueLinkFix
import jetbrains.youtrack.scripts.checker.problem.fix.QuickFix
import jetbrains.youtrack.scripts.checker.problem.fix.RenameIssueLinkFix
import jetbrains.youtrack.scripts.model.RequirementsContainer
import jetbrains.youtrack.scripts.requirement.FieldRequirement
import jetbrains.youtrack.scripts.requirement.TypeRequirement
import kotlinx.dnq.query.asIterable

/**
 * Requested issue link does not found for [requirementsContainer]
 */
class NoSuchIssueLinkProblem(val requirementsContainer: RequirementsContainer,
                             val project: XdProject?,
                             val typeRequirement: TypeRequirement?,
                             val fieldRequirement: FieldRequirement?) : ValidationProblem() {
    override val message: String
        get() = localizer.localizedMsg("NoSuchIssueLinkProblem.Required_Issue_Link_with_Name_{0}_not_found", fieldRequirement?.name)

    /**
     * A null requirement name yields the key "link_null".
     */
    override val problemKey: String
        get() = "link_${fieldRequirement?.name}"

    /**
     * Hashes a subset of what equals compares, so equal problems always hash alike; a null name
     * hashes to 0.
     */
    override fun hashCode(): Int {
        return fieldRequirement?.name.hashCode() xor
        fieldRequirement?.type?.name.hashCode() xor
        project.hashCode()
    }

    override val global: Boolean
        get() = true

    override fun equals(other: Any?): Boolean {
        return when {
            this === other ->
                true

            other == null || other !is NoSuchIssueLinkProblem ->
                false

            else -> {
                val thisFieldRequirement = fieldRequirement
                val thisType = fieldRequirement?.type

                val otherFieldRequirement = other.fieldRequirement
                val otherType = other.fieldRequirement?.type
                // typeRequirement and requirementsContainer are not compared, so problems
                // differing only in them are equal.
                this.project == other.project &&
                        thisFieldRequirement?.name == otherFieldRequirement?.name &&
                        thisType?.name == otherType?.name &&
                        thisType?.multiple == otherType?.multiple &&
                        thisType?.primitive == otherType?.primitive
            }
        }
    }

    override val quickFixes: Iterable<QuickFix> get() {
        val possibleFixes = ArrayList<QuickFix>()
        // No field requirement means no fixes at all, not even the rename fix below.
        if (fieldRequirement == null) {
            return possibleFixes
        }
        val fieldTypeRequirement = fieldRequirement.type
        val fieldTypeName = fieldTypeRequirement.name ?: return possibleFixes
        // Only a multi-valued issue link requirement with at least one end field can get a create
        // fix.
        if (fieldTypeName == XdIssueLinkPrototype.entityType &&
                fieldTypeRequirement.multiple && isNotEmpty(fieldTypeRequirement.fields)) {
            // These early returns give an empty list, so the rename check below is skipped too.
            val linkTypeName = fieldRequirement.name ?: return emptyList()
            val fields = fieldRequirement.type.fields

            val outwardName = fields.first().name ?: return emptyList()

            // With fields a and b, outward is a and inward is b; a single field a, or a null last
            // name, makes both ends a.
            val inwardName = if (fields.size > 1) {
                fields.last().name ?: outwardName
            } else
                outwardName

            val endNames = setOf(inwardName, outwardName)
            // A prototype matches on its name, or when any of its four direction labels, plain or
            // localized, equals either end name; any match suppresses the create fix.
            val existing = XdIssueLinkPrototype.all().asIterable().firstOrNull { element ->

                if (element.name == linkTypeName) {
                    true
                } else {
                    isNotEmpty(setOf(
                            element.sourceToTarget,
                            element.targetToSource,
                            element.localizedSourceToTarget,
                            element.localizedTargetToSource
                    ).intersect(endNames))
                }
            }
            if (existing == null) {
                possibleFixes.add(CreateIssueLinkFix(linkTypeName, outwardName, inwardName))
            }
        }
        // Runs apart from the create branch, so both a create and a rename fix can be offered.
        typeRequirement?.name?.let {
            if (it == XdIssueLinkPrototype.entityType) {
                possibleFixes.add(RenameIssueLinkFix(requirementsContainer, typeRequirement, fieldRequirement))
            }
        }

        return possibleFixes

    }

}
