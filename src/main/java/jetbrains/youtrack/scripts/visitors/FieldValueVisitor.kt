/*
 * Reduces a script object under the "fieldValue" key to its namespaced name string; a missing name
 * throws NullPointerException from the non-null assertion.
 */
package jetbrains.youtrack.scripts.visitors

import jetbrains.youtrack.scripts.persistent.getProperty

import org.graalvm.polyglot.Value
import org.springframework.stereotype.Service

@Service
class FieldValueVisitor : ObjectVisitor<String, Value>(setOf("fieldValue")) {
    override fun visit(o: Value, ctx: VisitingContext): String {
        return o.getProperty(ctx.toFqn("name"), "string", String::class.java)!!
    }
}
