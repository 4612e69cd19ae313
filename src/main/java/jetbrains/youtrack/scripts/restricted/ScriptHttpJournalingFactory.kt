/*
 * Spring bean that creates a journaling object for a scripting context. It is open so that it can
 * be overridden.
 */
package jetbrains.youtrack.scripts.restricted

import jetbrains.youtrack.scripts.model.AbstractScriptingContext
import org.springframework.stereotype.Component

@Component("scriptHttpJournalingFactory")
open class ScriptHttpJournalingFactory {
    open fun getJournaling(context: AbstractScriptingContext): ScriptHttpJournaling = ScriptHttpJournaling(context)
}
