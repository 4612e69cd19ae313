/*
 * Maps a script object under the "field" key to a FieldRequirement carrying its namespaced name,
 * or to an unnamed FieldRequirement when the name property is absent.
 */
package jetbrains.youtrack.scripts.visitors

import jetbrains.youtrack.scripts.persistent.getProperty
import jetbrains.youtrack.scripts.requirement.FieldRequirement

import org.graalvm.polyglot.Value
import org.springframework.stereotype.Service

@Service
class FieldVisitor : ObjectVisitor<FieldRequirement, Value>(setOf("field")) {
    override fun visit(o: Value, ctx: VisitingContext): FieldRequirement {
        return o.getProperty(ctx.toFqn("name"), "string", String::class.java).let {
            if (it != null) FieldRequirement(it) else FieldRequirement()
        }

    }
}
