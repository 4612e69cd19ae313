/*
 * Fills a script environment map with entries that scripts can call, taking named methods from
 * every injected provider and wrapping each as a GraalVM ProxyExecutable that unwraps its
 * arguments before the call.
 */
package jetbrains.youtrack.scripts.restricted

import jetbrains.youtrack.api.scripts.ScriptEnvironmentMethodProvider
import jetbrains.youtrack.scripts.access.AccessControlDomain
import jetbrains.youtrack.scripts.persistent.unwrap
import org.graalvm.polyglot.proxy.ProxyExecutable
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component("scriptEnvironmentInitializer")
class ScriptEnvironmentInitializer {

    /**
     * Injection is optional, so with no provider beans the list stays empty and init adds nothing.
     */
    @Autowired(required = false)
    var providers: List<ScriptEnvironmentMethodProvider> = emptyList()

    fun init(environment: MutableMap<String, Any>, acd: AccessControlDomain) {
        providers.forEach { it ->
            it.methodsToPopulate.forEach { method ->
                environment[method.key] = ProxyExecutable { args ->
                    method.value.call(*args.map { it.unwrap() }.toTypedArray())
                }
            }
        }
    }

}
