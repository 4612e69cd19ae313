/*
 * Base for global problems that pair an expected field requirement with the resolver of the actual
 * value. Subclasses supply the key and the message.
 */
package jetbrains.youtrack.scripts.checker.problem

import jetbrains.youtrack.api.scripts.wrappers.TypedValueResolver
import jetbrains.youtrack.scripts.requirement.FieldRequirement

abstract class TypeProblem(val expectedFieldRequirement: FieldRequirement,
                           val actualValueResolver: TypedValueResolver) : ValidationProblem() {
    override val global: Boolean = true
}
