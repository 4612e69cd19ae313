/*
 * Turns a script object registered under the "requirement" key into a FieldRequirement. It reads
 * the namespaced type, name and multi properties through the visiting context, collects every
 * other member as a context key and value, and strips a ".fieldType" suffix from the type to get
 * the type name.
 */
package jetbrains.youtrack.scripts.visitors

import jetbrains.youtrack.scripts.meta.YPrimitiveType
import jetbrains.youtrack.scripts.persistent.getProperty
import jetbrains.youtrack.scripts.persistent.getRequiredProperty
import jetbrains.youtrack.scripts.requirement.FieldRequirement
import jetbrains.youtrack.scripts.requirement.Requirement
import jetbrains.youtrack.scripts.requirement.TypeRequirement

import org.graalvm.polyglot.Value
import org.springframework.stereotype.Service

@Service
class FieldRequirementVisitor : ObjectVisitor<Requirement, Value>(setOf("requirement")) {

    override fun visit(o: Value, ctx: VisitingContext): Requirement {
        // Only type is required; name and multi may be absent, in which case the name stays unset
        // and multi falls back to false.
        val type = o.getRequiredProperty(ctx.toFqn("type"), "string", String::class.java)
        val fieldName = o.getProperty(ctx.toFqn("name"), "string", String::class.java)
        val multi = o.getProperty(ctx.toFqn("multi"), "boolean", Boolean::class.javaPrimitiveType!!)
        // Every member besides the predefined ones becomes a context key with its value
        val allCtx = o.memberKeys.filter { !predefinedKeys.contains(it) }.map {
            val value = o.getMember(it)
            val ctxValue = if (value.isString) {
                value.asString()
            } else {
                // Non-string members are reduced to their login when the type is "User.fieldType"
                // and to their name otherwise; if that property is missing, the member key itself
                // becomes the value.
                value.getProperty(
                        ctx.toFqn(if (type == "User.fieldType") "login" else "name"), "string", String::class.java) ?: it
            }
            it to ctxValue
        }.toMap()
        val none = -1
        val suffixStart = type.indexOf(".fieldType")
        return FieldRequirement().apply {
            fieldName?.let { this.name = it }
            this.type = TypeRequirement().apply {
                // For example, "User.fieldType" gives "User", while a type without the suffix,
                // such as "string", passes through unchanged.
                name = if (suffixStart == none) type else type.substring(0, suffixStart)
                multiple = multi ?: false
                // The primitive flag is checked against the stripped name, so "User.fieldType" is
                // tested as "User".
                primitive = YPrimitiveType.primitiveTypes.contains(name)
                ctxKeys = allCtx.keys
                values = allCtx.values
            }
        }
    }
}
