/*
 * Picks the script access manager: the project-based checker when sensitive project groups are
 * enabled in stored settings, otherwise the default one, which secures no entity. A top-level
 * property looks the factory up by bean name.
 */
package jetbrains.youtrack.scripts.access

import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.scripts.persistent.XdScriptAccessSettings
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class ScriptAccessManagerFactory(
    @Autowired
    private val projectBasedScriptAccessManager: ProjectBasedScriptAccessManager,
    @Autowired
    private val defaultScriptAccessManager: DefaultScriptAccessManager
) {

    fun get(): ScriptAccessManager {
        // Settings are read inside a transaction on every call, so a changed flag affects the next
        // call.
        return transactional {
            if (XdScriptAccessSettings.get().sensitiveProjectGroupsEnabled)
                projectBasedScriptAccessManager
            else
                defaultScriptAccessManager
        }
    }

}

// bean name is the simple class name with a lower-cased first letter
val scriptAccessManagerFactory: ScriptAccessManagerFactory get() =
    ScriptAccessManagerFactory::class.java.simpleName.let { name ->
        ServiceLocator.getBean(name.take(1).lowercase() + name.drop(1)) as ScriptAccessManagerFactory
    }
