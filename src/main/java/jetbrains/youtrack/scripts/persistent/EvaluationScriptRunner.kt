/*
 * Spring component that runs scripts in the WORKFLOW access-control domain. It has no context pool
 * of its own: contextPoolOf always throws UnsupportedOperationException.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.youtrack.scripts.access.AccessControlDomain
import jetbrains.youtrack.scripts.model.PluggableObject
import org.springframework.stereotype.Component

@Component
class EvaluationScriptRunner : AbstractScriptRunner<PluggableObject>() {

    override val accessControlDomain: AccessControlDomain get() {
        return AccessControlDomain.WORKFLOW
    }

    override fun contextPoolOf(pluggableObject: PluggableObject): GraalContextPool {
        throw UnsupportedOperationException()
    }

}
