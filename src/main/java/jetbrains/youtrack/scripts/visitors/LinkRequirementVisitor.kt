/*
 * Builds a multi-valued FieldRequirement for an issue link from a script object under the
 * "issueLinkRequirement" key. Its type is the issue link prototype entity type. That type's fields
 * hold one multi-valued issue field named after the required outward name and, when an inward name
 * is given, a second one named after it.
 */
package jetbrains.youtrack.scripts.visitors

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.scripts.persistent.getProperty
import jetbrains.youtrack.scripts.persistent.getRequiredProperty
import jetbrains.youtrack.scripts.requirement.FieldRequirement
import jetbrains.youtrack.scripts.requirement.Requirement
import jetbrains.youtrack.scripts.requirement.TypeRequirement

import org.graalvm.polyglot.Value
import org.springframework.stereotype.Service

@Service
class LinkRequirementVisitor : ObjectVisitor<Requirement, Value>(setOf("issueLinkRequirement")) {
    /**
     * Read from XdIssueLinkPrototype on each access rather than stored.
     */
    val linkTypeName: String
        get() = XdIssueLinkPrototype.entityType

    override fun visit(o: Value, ctx: VisitingContext): Requirement {
        val outward = o.getRequiredProperty(ctx.toFqn("outward"), "string", String::class.java)
        val inward = o.getProperty(ctx.toFqn("inward"), "string", String::class.java)
        val fieldName = o.getProperty(ctx.toFqn("name"), "string", String::class.java)
        return FieldRequirement().apply {
            fieldName?.let { this.name = it }
            this.type = TypeRequirement(linkTypeName).apply {
                multiple = true
                val fields = arrayListOf(issueLinkType(outward))
                this.fields = fields
                inward?.let { fields.add(issueLinkType(inward)) }
            }
        }
    }

    /**
     * Each link direction is modelled as a multi-valued field whose type is the issue entity type.
     */
    fun issueLinkType(name: String): FieldRequirement {
        return FieldRequirement(name).apply {
            this.type = TypeRequirement(XdIssue.entityType).apply {
                this.multiple = true
            }
        }
    }
}
