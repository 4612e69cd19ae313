/*
 * Reports that a project lacks a field a script requires, and proposes fixes for it. Two problems
 * count as equal when they share the project and the field's name, type name, multiplicity and
 * primitiveness. To build quickFixes, the type checker is run against each registered custom field
 * type whose name or value type matches the required type name. This uses a resolver modelling
 * that field type alone and a listener that flags mismatches. For each candidate type that passes,
 * the problem offers either to create a new field or to attach an existing prototype of that type.
 */
package jetbrains.youtrack.scripts.checker.problem

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.plugin.CustomFieldType
import jetbrains.charisma.customfields.plugin.customFieldTypesManager
import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType
import jetbrains.youtrack.api.scripts.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.scripts.wrappers.TypedValueResolver
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.checker.TypeProblemListener
import jetbrains.youtrack.scripts.checker.getTypeChecker
import jetbrains.youtrack.scripts.checker.problem.fix.AttachFieldFix
import jetbrains.youtrack.scripts.checker.problem.fix.CreateFieldFix
import jetbrains.youtrack.scripts.checker.problem.fix.QuickFix
import jetbrains.youtrack.scripts.model.RequirementsContainer
import jetbrains.youtrack.scripts.requirement.FieldRequirement
import jetbrains.youtrack.scripts.requirement.TypeRequirement
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver
import jetbrains.youtrack.scripts.wrappers.valueResolveUtil

class NoSuchFieldProblem(val requirementsContainer: RequirementsContainer,
                         val project: XdProject,
                         val typeRequirement: TypeRequirement?,
                         val fieldRequirement: FieldRequirement?) : ValidationProblem() {
  /**
   * Null requirement parts appear as "null" in the key through the string templates.
   */
  override val problemKey: String
    get() = "field_${fieldRequirement?.name}_${fieldRequirement?.type?.name}"

  /**
   * Evaluated once when the problem is constructed, and a null field requirement passes a null
   * argument to the message.
   */
  override val message = localizer.localizedMsg("NoSuchFieldProblem.Add_the_{0}_field", fieldRequirement?.name)

  override val global: Boolean = false

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is NoSuchFieldProblem) return false

    val aField = fieldRequirement
    val aType = aField?.type

    val bField = other.fieldRequirement
    val bType = bField?.type

    // Absent multiple or primitive flags compare as false, so a missing type equals a type whose
    // flags are both false when the names also match.
    return this.project == other.project &&
        aField?.name == bField?.name &&
        aType?.name == bType?.name &&
        (aType?.multiple ?: false) == (bType?.multiple ?: false) &&
        (aType?.primitive ?: false) == (bType?.primitive ?: false)
  }

  override fun hashCode(): Int {
    val field = fieldRequirement
    val type = field?.type

    // Combines with xor the same properties that equals compares, so equal problems hash equally;
    // any missing part contributes 0.
    var result = project.hashCode()
    result = result xor (field?.name?.hashCode() ?: 0)
    result = result xor (type?.name?.hashCode() ?: 0)
    result = result xor (type?.multiple?.hashCode() ?: 0)
    result = result xor (type?.primitive?.hashCode() ?: 0)
    return result
  }

  override val quickFixes: Iterable<QuickFix> get() {
    // A missing requirement, field name or type name means no fix can be proposed, so the list is
    // empty.
    val requirement0 = fieldRequirement ?: return emptyList()
    val fieldName = requirement0.name ?: return emptyList()
    val fieldTypeRequirement = requirement0.type
    val fieldTypeName = fieldTypeRequirement.name ?: return emptyList()

    val possibleFixes = ArrayList<QuickFix>()

    // One listener is shared by all candidate types and is reset after each check, so each type is
    // judged on its own.
    val problemListener = MyTypeProblemListener()
    val checker = getTypeChecker(valueResolveUtil, problemListener)

    // A fresh requirement carrying only the required type and no name, checked against each
    // candidate resolver.
    val requirement = FieldRequirement()
    requirement.type = fieldTypeRequirement
    // Matching ignores case and accepts either the candidate's value type or its name equal to the
    // required type name.
    customFieldTypesManager.types.filter { fieldTypeName.equals(it.valueType, true) || fieldTypeName.equals(it.name, true) }
        .forEach { type ->
          checker.checkField(requirement, MyEntityValueResolver(type))
          if (problemListener.isApplicable) {
            // Without an existing prototype a new field is proposed. A prototype of the same type
            // is offered for attachment, and a prototype of a different type yields no fix for
            // this candidate.
            val existingPrototype = XdCustomFieldPrototype.findPrototype(fieldName, type)
            when {
              existingPrototype == null -> possibleFixes.add(CreateFieldFix(project, fieldName, type, fieldTypeRequirement.values))
              existingPrototype.type == type -> possibleFixes.add(AttachFieldFix(project, existingPrototype, fieldTypeRequirement.values))
              else -> {
              }
            }
          }
          // Restores the flag so a failure for one candidate does not carry over to the next.
          problemListener.isApplicable = true
        }

    return possibleFixes
  }

  /**
   * Describes a candidate field type without a backing entity; value type and multiplicity come
   * from the custom field type.
   */
  inner class MyEntityValueResolver(private val customFieldType: CustomFieldType<*, *>) : EntityValueResolver(null, null, customFieldType.valueType, customFieldType.isMultiValue, null) {
    override fun resolveProperty(name: String): PropertyValueResolver? {
      return internalResolveProperty(customFieldType.valueType, name)
    }

    /**
     * Every enum reference resolves to null here.
     */
    override fun resolveEnumReference(enumReference: String): Any? {
      return null
    }

    /**
     * Counts as primitive only for simple custom field types.
     */
    override val isPrimitive: Boolean get() {
      return customFieldType is SimpleCustomFieldType<*, *>
    }
  }

  /**
   * Only missing-field, type-name and cardinality failures mark the current candidate as
   * inapplicable.
   */
  private class MyTypeProblemListener : TypeProblemListener {
    var isApplicable = true

    override fun noSuchField(typeRequirement: TypeRequirement, fieldRequirement: FieldRequirement) {
      isApplicable = false
    }

    override fun noSuchValue(typeRequirement: TypeRequirement, typeResolver: EntityValueResolver, value: String) {
      // a missing value does not make the field type inapplicable
    }

    override fun badTypeName(fieldRequirement: FieldRequirement, resolver: TypedValueResolver) {
      isApplicable = false
    }

    override fun badCardinality(fieldRequirement: FieldRequirement, resolver: TypedValueResolver) {
      isApplicable = false
    }
  }
}
