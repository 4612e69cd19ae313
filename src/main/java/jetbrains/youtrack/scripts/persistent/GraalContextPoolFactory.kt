/*
 * Spring service that hands out context pools built on the autowired workflow
 * ScriptingContextFactory. setup runs after injection and creates the predefined-rules pool once,
 * sized by the system property youtrack.workflow.pools.predefined.maxSize with a default of 50.
 * evaluationContextPool and newDefaultContextPool build a new DummyContextPool on every call.
 */
package jetbrains.youtrack.scripts.persistent

import kotlin.LazyThreadSafetyMode
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service
import javax.annotation.PostConstruct

@Service
class GraalContextPoolFactory {
    @Autowired
    private lateinit var workflowContextFactory: ScriptingContextFactory

    @Volatile
    lateinit var predefinedRulesPool: GraalContextPool
        private set

    @PostConstruct
    fun setup() {
        predefinedRulesPool = GraalContextPoolImpl(workflowContextFactory, predefinedContextPoolSize)
    }

    val evaluationContextPool: GraalContextPool
        get() = DummyContextPool(workflowContextFactory)

    fun newDefaultContextPool(): GraalContextPool = DummyContextPool(workflowContextFactory)

    companion object {

        // Each size is read once on first access with no locking. A non-numeric property value
        // throws NumberFormatException at that point.
        private val predefinedContextPoolSize by lazy(LazyThreadSafetyMode.NONE) {
            System.getProperty("youtrack.workflow.pools.predefined.maxSize", "50").toInt()
        }
        val regularContextPoolSize by lazy(LazyThreadSafetyMode.NONE) {
            System.getProperty("youtrack.workflow.pools.regular.maxSize", "10").toInt()
        }
    }
}
