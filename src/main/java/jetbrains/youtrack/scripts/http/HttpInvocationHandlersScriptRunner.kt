/*
 * Spring component that runs scripts for HttpInvocationHandlers. It fixes their access-control
 * domain to WORKFLOW and names their script loggers after the workflow logger. It also builds a
 * Graal context pool for them from the workflowContextFactory bean, using the regular pool size.
 */
package jetbrains.youtrack.scripts.http

import org.springframework.stereotype.Component
import jetbrains.youtrack.scripts.access.AccessControlDomain
import jetbrains.youtrack.scripts.model.PluggableObject
import jetbrains.youtrack.scripts.persistent.AbstractScriptRunner
import jetbrains.youtrack.scripts.persistent.GraalContextPool
import jetbrains.youtrack.scripts.persistent.GraalContextPoolFactory
import jetbrains.youtrack.scripts.persistent.GraalContextPoolImpl
import jetbrains.youtrack.scripts.persistent.ScriptingContextFactory
import jetbrains.youtrack.scripts.sandbox.Logger
import jetbrains.youtrack.spring.runtime.ServiceLocator

@Component
class HttpInvocationHandlersScriptRunner : AbstractScriptRunner<HttpInvocationHandlers>() {

    override val accessControlDomain = AccessControlDomain.WORKFLOW

    override fun jsScriptLogger(scriptFullName: String): Logger {
        return Logger(scriptFullName, LOGGER_NAME)
    }

    /**
     * Looked up from the service locator on every access instead of being stored in a field.
     */
    private val contextFactory: ScriptingContextFactory
        get() = ServiceLocator.getBean("workflowContextFactory") as ScriptingContextFactory

    /**
     * Every call builds a new pool, and the result does not depend on which pluggable object is
     * passed in.
     */
    override fun contextPoolOf(pluggableObject: PluggableObject): GraalContextPool {
        return GraalContextPoolImpl(contextFactory, GraalContextPoolFactory.regularContextPoolSize)
    }

    companion object {

        private val LOGGER_NAME: String = "jetbrains.youtrack.workflow"
    }

}
