/*
 * Spring bean holding the Truffle instrument environment, volatile for cross-thread visibility and
 * unset until assigned.
 */
package jetbrains.youtrack.scripts.debug

import com.oracle.truffle.api.instrumentation.TruffleInstrument
import org.springframework.stereotype.Component

@Component
class DebugEnvironment {
    @Volatile
    lateinit var env: TruffleInstrument.Env
}
