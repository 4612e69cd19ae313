/*
 * Passes a fixed project custom field to each injected FieldQuickFixListener. Injection is
 * optional, so notify first checks whether the list was set.
 */
package jetbrains.youtrack.scripts.checker

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.youtrack.scripts.checker.problem.fix.FieldQuickFixListener
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component("fieldQuickFixListeners")
class FieldQuickFixListeners {
    @Autowired(required = false)
    lateinit var listeners: List<FieldQuickFixListener>

    fun notify(projectCustomField: XdProjectCustomField) {
        // No listeners are injected when none are registered
        if (!::listeners.isInitialized) return
        // Listeners run in list order on the calling thread, and an exception from one stops the
        // rest.
        listeners.forEach { it.fieldFixed(projectCustomField) }
    }
}
