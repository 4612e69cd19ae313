/*
 * Wraps a ValidationProblem so its id, message, fix descriptions, global flag and key can be read
 * as entity properties.
 */
package jetbrains.youtrack.scripts.gaprest

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.youtrack.scripts.checker.problem.ValidationProblem

open class RuleProblem : DelegateProvider<Entity>() {

  @get:JsonIgnore
  open var problem: ValidationProblem? = null

  /**
   * Each getter dereferences problem with !!, so defineProblem must run first or reads throw
   * NullPointerException.
   */
  open val id: String
    get() = problem!!.id

  open val message: String?
    get() = problem!!.message

  open val fixes: Iterable<String>
    get() = problem!!.permittedFixes.map { it.description }

  open val global: Boolean
    get() = problem!!.global

  open val problemKey: String
    get() = problem!!.problemKey


  /**
   * Returns this, so it can be chained right after construction.
   */
  fun defineProblem(problem: ValidationProblem) = this.apply { this.problem = problem }

  open fun updateFrom(that: Entity) {
  }

  protected open val isAccessible: Boolean
    get() = true


}
