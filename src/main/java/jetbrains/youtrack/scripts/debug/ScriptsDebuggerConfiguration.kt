/*
 * Declares three Spring beans, each a ConcurrentHashMap, that the debugger code shares across
 * threads. Two maps are keyed by user (debug properties and inspector sessions), and the third
 * maps a session to a Long timestamp.
 */
package jetbrains.youtrack.scripts.debug

import com.oracle.truffle.tools.chromeinspector.server.InspectServerSession
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.persistent.user.XdUser
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import java.util.concurrent.ConcurrentHashMap

@Configuration
open class ScriptsDebuggerConfiguration {

    @Bean("userDebugPropertiesMap")
    @LocalScoped
    open fun getUserDebugPropertiesMap(): MutableMap<XdUser, UsersDebugProperties> {
        // ConcurrentHashMap rejects null keys and values, so a user can only be mapped to a
        // non-null properties object.
        return ConcurrentHashMap<XdUser, UsersDebugProperties>()
    }

    @Bean("userDebugSessionMap")
    open fun userDebugSessionMap(): MutableMap<XdUser, InspectServerSession> {
        return ConcurrentHashMap<XdUser, InspectServerSession>()
    }

    @Bean("pausedDebugSessionsTimestampsMap")
    open fun pausedDebugSessionsTimestampsMap(): MutableMap<InspectServerSession, Long> {
        // Keys are the session objects themselves, so lookups depend on InspectServerSession
        // equality.
        return ConcurrentHashMap<InspectServerSession, Long>()
    }
}
