/*
 * Top-level accessors that fetch shared debugger state from the Spring context through
 * ServiceLocator on every read, so all callers in the debug package work on the same map
 * instances.
 */
package jetbrains.youtrack.scripts.debug

import com.oracle.truffle.tools.chromeinspector.server.InspectServerSession
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.spring.runtime.ServiceLocator

val debugEnvironment : DebugEnvironment get() {
    val simpleName = DebugEnvironment::class.java.simpleName
    // Bean name is the simple class name with its first letter lowercased, e.g. DebugEnvironment
    // becomes debugEnvironment.
    return ServiceLocator.getBean(simpleName.take(1).lowercase() + simpleName.drop(1)) as DebugEnvironment
}

val userDebugPropertiesMap: MutableMap<XdUser, UsersDebugProperties>
    get() = ServiceLocator.getBean("userDebugPropertiesMap") as MutableMap<XdUser, UsersDebugProperties>

val userDebugSessionMap: MutableMap<XdUser, *>
    get() = ServiceLocator.getBean("userDebugSessionMap") as MutableMap<XdUser, *>

val pausedDebugSessionsTimestampsMap: MutableMap<InspectServerSession, Long>
    get() = ServiceLocator.getBean("pausedDebugSessionsTimestampsMap") as MutableMap<InspectServerSession, Long>
