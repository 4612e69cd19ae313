/*
 * Turns a script's requirements object into a list of TypeRequirement. Each member is converted by
 * type: field and link types are delegated to other visitors, and any FieldRequirement results
 * become the fields of an implicit Issue requirement. Other entity types become a TypeRequirement
 * naming one value. Type requirements with the same name are merged.
 */
package jetbrains.youtrack.scripts.visitors

import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.scripts.meta.YPrimitiveType
import jetbrains.youtrack.scripts.persistent.getProperty
import jetbrains.youtrack.scripts.persistent.getRequiredProperty
import jetbrains.youtrack.scripts.requirement.FieldRequirement
import jetbrains.youtrack.scripts.requirement.Requirement
import jetbrains.youtrack.scripts.requirement.TypeRequirement
import org.graalvm.polyglot.Value
import org.springframework.stereotype.Service

@Service
class RequirementsVisitor : ObjectVisitor<List<TypeRequirement>?, Value>(setOf("requirements")) {

    override fun visit(o: Value, ctx: VisitingContext): List<TypeRequirement>? {
        // Nothing is built while refreshing, and the caller receives null rather than an empty
        // list.
        if (ctx.isRefreshing) return null

        val issueReq = TypeRequirement("Issue")
        val requirements = o.memberKeys.map {
            toRequirement(it, o.getMember(it), ctx)
        }
        issueReq.fields = requirements.filterIsInstance(FieldRequirement::class.java)

        // The map starts with the Issue entry and keeps insertion order, so Issue always comes
        // first, and a member typed Issue is merged into it.
        return requirements.filterIsInstance(TypeRequirement::class.java)
            .fold(mutableMapOf("Issue" to issueReq)) { map, r ->
                val name = r.name
                val existing = map[name]
                if (existing != null) {
                    existing.merge(r)
                } else if (name != null) {
                    map[name] = r
                }
                map
            }
            .values.toList()
    }

    private fun toRequirement(name: String, no: Value, ctx: VisitingContext): Requirement {
        val type = retrieveType(no, ctx) {
            localizer.localizedMsg("RequirementVisitor.Unexpected_requirement_type_See_documentation_of_list_of_allowed_types")
        }
        if (isFieldType(type)) {
            return ctx.visit("requirement", no, name).also {
                it as Requirement
                // Keeps a name the delegate set, otherwise uses the member key; ctxKey is always
                // the member key.
                it.name = it.name ?: name
                it.ctxKey = name
            } as Requirement
        }
        if (isLinkType(type)) {
            return ctx.visit("issueLinkRequirement", no, name).also {
                it as Requirement
                it.name = it.name ?: name
                it.ctxKey = name
            } as Requirement
        }
        // The property that identifies the required entity: login for User, id for Issue, name for
        // anything else.
        val propName = when(type) {
            "User" -> "login"
            "Issue" -> "id"
            else -> "name"
        }
        val value = no.getProperty(ctx.toFqn(propName), "string", String::class.java)
        val kindReq = TypeRequirement(type)
        kindReq.ctxKeys = listOf(name)
        // Without that property the member key is used, e.g. member "assignee" typed User with no
        // login gives values ["assignee"].
        kindReq.values = listOf(value ?: name)
        return kindReq
    }

    companion object {
        fun createEmptyRequirements() =
            listOf(TypeRequirement("Issue").apply { fields = emptyList() })

        /**
         * A type counts as a field type if it ends with ".fieldType" or is a primitive type name.
         */
        fun isFieldType(type: String) =
            type.endsWith(".fieldType") || type in YPrimitiveType.primitiveTypes

        fun isLinkType(type: String) =
            type == XdIssueLinkPrototype.entityType

        /**
         * A plain string type must be a field type or a script exception is thrown with the given
         * message, so link and entity types can only arrive as objects. For objects, their $type
         * string is read, and IllegalStateException is thrown if it is missing.
         */
        fun retrieveType(o: Value, ctx: VisitingContext, error: (String) -> String): String {
            return when (val typeObject = o.getRequiredProperty(
                property = ctx.toFqn("type"),
                jsType = "string|Object",
                javaTypes = arrayOf(String::class.java, Value::class.java)
            )) {
                is String -> {
                    if (!isFieldType(typeObject)) {
                        throw constructException(ctx.scriptFullName, error(typeObject))
                    }
                    typeObject
                }
                else -> {
                    (typeObject as Value).getProperty(ctx.toFqn("type.\$type"), "string", String::class.java)
                        ?: throw IllegalStateException(typeObject.toString())
                }
            }
        }
    }
}
