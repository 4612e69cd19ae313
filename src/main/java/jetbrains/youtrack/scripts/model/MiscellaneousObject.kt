/*
 * Declares a pluggable object of type "miscellaneous" whose runner is looked up in the service
 * locator on every access and is never cached.
 */
package jetbrains.youtrack.scripts.model

import java.util.Locale
import jetbrains.youtrack.scripts.persistent.AbstractScriptRunner
import jetbrains.youtrack.scripts.persistent.EvaluationScriptRunner
import jetbrains.youtrack.spring.runtime.ServiceLocator

/**
 * Pluggable object that is run by the evaluation script runner
 */
open class MiscellaneousObject(override val fqName: String) : PluggableObject(fqName) {
    override val shortTypeName = "miscellaneous"
    override val runner: AbstractScriptRunner<*>
        get() {
            val name = EvaluationScriptRunner::class.java.simpleName
            // The bean name is the class's simple name with its first letter lowercased, so
            // EvaluationScriptRunner becomes evaluationScriptRunner.
            return ServiceLocator.getBean(name.take(1).lowercase(Locale.ROOT) + name.drop(1)) as EvaluationScriptRunner
        }
}
