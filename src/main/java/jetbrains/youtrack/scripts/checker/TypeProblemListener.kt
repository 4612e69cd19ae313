/*
 * TypeChecker reports each mismatch it finds through these callbacks, one call per mismatch, made
 * synchronously during checking. ScriptingObjectChecker implements them by turning each call into
 * a validation problem.
 */
package jetbrains.youtrack.scripts.checker

import jetbrains.youtrack.api.scripts.wrappers.TypedValueResolver
import jetbrains.youtrack.scripts.requirement.FieldRequirement
import jetbrains.youtrack.scripts.requirement.TypeRequirement
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver

interface TypeProblemListener {
    fun noSuchField(typeRequirement: TypeRequirement, fieldRequirement: FieldRequirement)

    fun noSuchValue(typeRequirement: TypeRequirement, typeResolver: EntityValueResolver, value: String)

    fun badTypeName(fieldRequirement: FieldRequirement, resolver: TypedValueResolver)

    fun badCardinality(fieldRequirement: FieldRequirement, resolver: TypedValueResolver)
}
