/*
 * Backs the evaluation parameter store with a persisted plugin configuration. Each of the four
 * operations runs inside its own transactional block, which the sandbox can call through its
 * PluginSandbox annotation.
 */
package jetbrains.youtrack.scripts.sandbox

import jetbrains.youtrack.core.annotations.PluginSandbox
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.scripts.persistent.XdAbstractPluginConfiguration

class PersistentEvalParamsAdapter(private val pluginConfiguration: XdAbstractPluginConfiguration) : AbstractEvaluationParameters {
    @PluginSandbox
    override fun loadValue(key: String): Any? = transactional {
        pluginConfiguration.getParameter(key)
    }

    @PluginSandbox
    override fun saveValue(key: String, value: Any?) = transactional {
        pluginConfiguration.setParameter(key, value)
    }

    @PluginSandbox
    override fun hasValue(key: String): Boolean = transactional {
        pluginConfiguration.hasParameter(key)
    }

    @PluginSandbox
    override fun valueKeys(): List<String> = transactional {
        // Keys come from the parameter declarations of the configuration, not from stored values.
        pluginConfiguration.findAllParameterDeclarations().map { it.name }.toList()
    }

}
