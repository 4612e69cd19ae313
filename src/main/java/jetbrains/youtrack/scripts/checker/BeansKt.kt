/*
 * Top-level accessors that look up a bean by name through ServiceLocator on every read and cast
 * it. A name that resolves to a bean of another type makes the cast throw.
 */
@file:JvmName("BeansKt")

package jetbrains.youtrack.scripts.checker

import jetbrains.youtrack.spring.runtime.ServiceLocator

val scriptProblemProvider: ScriptProblemProvider
    get() = ServiceLocator.getBean("scriptProblemProvider") as ScriptProblemProvider

val applicabilityChecks: ApplicabilityChecks
    get() = ServiceLocator.getBean("applicabilityChecks") as ApplicabilityChecks

val fieldQuickFixListeners: FieldQuickFixListeners
    get() = ServiceLocator.getBean("fieldQuickFixListeners") as FieldQuickFixListeners
