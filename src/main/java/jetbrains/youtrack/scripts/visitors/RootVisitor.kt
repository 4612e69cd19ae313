/*
 * Takes the value of the first top-level key found on the script object, in priority order, and
 * hands it to that key's visitor.
 */
package jetbrains.youtrack.scripts.visitors

import jetbrains.youtrack.scripts.model.PluggableObject
import jetbrains.youtrack.scripts.persistent.getProperty
import org.graalvm.polyglot.Value
import org.springframework.stereotype.Service

@Service
class RootVisitor : ObjectVisitor<PluggableObject?, Value>(setOf("\$root\$")) {
    override fun visit(o: Value, ctx: VisitingContext): PluggableObject? {
        objectVisitors.topLevelKeysSorted.forEach { key ->
            o.getProperty(key, "Object", Any::class.java)?.let { ex ->
                return ctx.visit(key, ex) as PluggableObject
            }
        }
        // None of the top-level keys is present.
        return null
    }
}
