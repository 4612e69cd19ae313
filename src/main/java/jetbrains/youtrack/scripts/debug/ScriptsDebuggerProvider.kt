/*
 * Supplies the Truffle engine with new DebuggerInstrument instances. Its registration literals and
 * its service list repeat the instrument's own id, name, version and TruffleObject service, so
 * both declarations describe the same instrument.
 */
package jetbrains.youtrack.scripts.debug

import com.oracle.truffle.api.instrumentation.TruffleInstrument
import com.oracle.truffle.api.instrumentation.TruffleInstrument.Registration
import com.oracle.truffle.api.interop.TruffleObject
import mu.KLogging

@Registration(id = "scriptsDebugger", name = "YouTrack Scripts Debugger", version = "0.1")
class ScriptsDebuggerProvider: TruffleInstrument.Provider {
    companion object: KLogging()

    override fun getInstrumentClassName(): String {
        return DebuggerInstrument::class.java.name
    }

    /**
     * Returns a new instance on each call.
     */
    override fun create(): TruffleInstrument {
        logger.debug { "Debugger instrument is created" }
        return DebuggerInstrument()
    }

    /**
     * Must agree with the services declared on DebuggerInstrument's Registration.
     */
    override fun getServicesClassNames(): Collection<String> {
        return listOf(TruffleObject::class.java.name)
    }
}
