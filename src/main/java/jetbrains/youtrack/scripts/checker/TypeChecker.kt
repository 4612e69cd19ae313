/*
 * Walks a requirement tree against value resolvers and reports each mismatch through a
 * TypeProblemListener. For each type, the fields are checked first and then the listed enum
 * values. A field typed as an issue link is looked up through the global link resolver, and any
 * other field as a property of the enclosing resolver. A field that cannot be found is looked up
 * as a custom field prototype to choose between a wrong-type report and a missing-field report. A
 * field that is found is compared as primitive or entity, with cardinality checked and nested
 * types checked recursively. The checker keeps no results of its own.
 */
package jetbrains.youtrack.scripts.checker

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.plugin.CustomFieldType
import jetbrains.charisma.customfields.plugin.customFieldTypesManager
import jetbrains.youtrack.api.scripts.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.scripts.wrappers.TypedValueResolver
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.scripts.meta.YPrimitiveType
import jetbrains.youtrack.scripts.requirement.FieldRequirement
import jetbrains.youtrack.scripts.requirement.TypeRequirement
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver
import jetbrains.youtrack.scripts.wrappers.ValueResolveUtil
import jetbrains.youtrack.scripts.wrappers.impl.SimpleValueResolver

/**
 * Resolver type names that are accepted where a requirement names the type "EnumField". That name
 * is matched case-sensitively in compatibleWith.
 */
val enumFieldCompatibleTypes = setOf<String>("State", "ProjectVersion", "Build", "OwnedField")

fun getTypeChecker(resolveUtil: ValueResolveUtil, listener: TypeProblemListener): TypeChecker {
    return TypeChecker(listener, resolveUtil)
}

/**
 * Returns the prototype named after the field, using the first registered field type whose value
 * type or name equals the required type name, or whose value type equals its primitive name
 * ignoring case. Returns null when no field type matches. Throws IllegalArgumentException when the
 * type name or field name is null.
 */
fun findCustomFieldPrototype(fieldRequirement: FieldRequirement): XdCustomFieldPrototype? {
    val requiredTypeName = fieldRequirement.type.name ?: throw IllegalArgumentException("Required type name is null")
    val linkName = fieldRequirement.name ?: throw IllegalArgumentException("Required name is null")
    val requestedFieldType = customFieldTypesManager.getFieldTypes().find { requiredTypeName == it.getValueType() || requiredTypeName == it.getName() || YPrimitiveType.getPrimitiveTypeName(requiredTypeName).equals(it.getValueType(), true) }
    if (requestedFieldType != null) {
        return XdCustomFieldPrototype.findPrototype(linkName, requestedFieldType)
    }
    return null
}

open class TypeChecker(
        protected val listener: TypeProblemListener,
        private val globalResolver: ValueResolveUtil) {

    fun check(requirement: TypeRequirement, resolver: EntityValueResolver) {
        checkType(requirement, resolver)
    }

    private fun checkType(typeRequirement: TypeRequirement, entityValueResolver: EntityValueResolver) {
        // Fields are checked before values, which fixes the order in which problems are reported.
        checkFields(typeRequirement, entityValueResolver)
        checkValues(typeRequirement, entityValueResolver)
    }

    private fun checkValues(typeRequirement: TypeRequirement, entityValueResolver: EntityValueResolver) {
        // A null values list means there is nothing to check. Each value that does not resolve as
        // an enum reference gets its own noSuchValue call.
        typeRequirement.values?.let {
            for (value in it) {
                if (entityValueResolver.resolveEnumReference(value) == null) {
                    listener.noSuchValue(typeRequirement, entityValueResolver, value)
                }
            }
        }
    }

    private fun checkFields(typeRequirement: TypeRequirement, typeResolver: TypedValueResolver) {
        typeRequirement.fields.forEach { fieldRequirement ->
            val requiredTypeName = fieldRequirement.type.name ?: throw IllegalArgumentException("Required type name is null")
            // A null type name throws, but a null field name skips the field without any report.
            val linkName = fieldRequirement.name ?: return@forEach
            // Link-typed fields are resolved by link name alone, with no owner arguments. All
            // other fields are resolved as properties of the enclosing type's resolver.
            var valueResolver: PropertyValueResolver? = if (requiredTypeName == XdIssueLinkPrototype.entityType) {
                globalResolver.findLinkTypeResolver(null, null, linkName)
            } else {
                typeResolver.resolveProperty(linkName)
            }
            if (valueResolver == null) {
                val field = findCustomFieldPrototype(fieldRequirement)
                val fieldType = field?.getType()
                // A wrong-type report is made only when a prototype exists and its type matches
                // none of: the value type, the type name, the issue-link entity type, or the
                // primitive name ignoring case. The resolver passed carries the prototype's real
                // type name. Otherwise the field is reported as missing.
                if (fieldType != null
                        && requiredTypeName != fieldType.getValueType()
                        && requiredTypeName != fieldType.getName()
                        && requiredTypeName != XdIssueLinkPrototype.entityType
                        && !YPrimitiveType.getPrimitiveTypeName(requiredTypeName).equals(fieldType.getValueType(), true)) {
                    val resolver = SimpleValueResolver(null, fieldType.getName())
                    listener.badTypeName(fieldRequirement, resolver)
                    return@forEach
                }
                listener.noSuchField(typeRequirement, fieldRequirement)
                return@forEach
            }
            // The null case always leaves the loop above, so the assertion holds here.
            checkField(fieldRequirement, valueResolver!!)
        }
    }

    fun checkField(fieldRequirement: FieldRequirement, resolver: TypedValueResolver) {
        val fieldType = fieldRequirement.type
        // A primitive/entity mismatch ends the checks for this field with a single badTypeName.
        if (resolver.isPrimitive  != fieldType.primitive) {
            listener.badTypeName(fieldRequirement, resolver)
        } else if (resolver.isPrimitive) {
            checkPrimitiveType(fieldRequirement, fieldType, resolver)
        } else {
            if (!compatibleWith(fieldType, resolver)) {
                listener.badTypeName(fieldRequirement, resolver)
            } else {
                // A cardinality mismatch is reported, but checking still goes on into the nested
                // type's fields and values.
                if (resolver.isMultiple != fieldType.multiple) {
                    listener.badCardinality(fieldRequirement, resolver)
                }
                // The cast assumes every non-primitive resolver is an EntityValueResolver. Any
                // other resolver makes it throw ClassCastException.
                checkType(fieldType, resolver as EntityValueResolver)
            }
        }

    }

    private fun compatibleWith(typeRequirement: TypeRequirement, resolver: TypedValueResolver): Boolean {
        // Type names match ignoring case, so the requirement "user" accepts the resolver type
        // "User". Requirement "EnumField" with resolver type "State" matches through the set, but
        // "enumfield" with "State" does not.
        return typeRequirement.name.equals(resolver.typeName, true)
                || typeRequirement.name == "EnumField" && enumFieldCompatibleTypes.contains(resolver.typeName)
    }

    private fun checkPrimitiveType(fieldRequirement: FieldRequirement, fieldType: TypeRequirement, resolver: TypedValueResolver) {
        val typeName = resolver.typeName
        val fieldTypeName = fieldType.name ?: throw IllegalArgumentException("Field type name is null")
        // A primitive passes if the resolver type equals the requirement name, or equals its
        // primitive type name, ignoring case in both comparisons.
        if (!typeName.equals(fieldTypeName, true) && !typeName.equals(YPrimitiveType.getPrimitiveTypeName(fieldTypeName), true)) {
            listener.badTypeName(fieldRequirement, resolver)
        }
    }

}
