/*
 * Keeps one access control domain for each thread. Assigning null removes the thread's value
 * instead of storing null, and reading returns null when nothing is set.
 */
package jetbrains.youtrack.scripts.restricted

import jetbrains.youtrack.scripts.access.AccessControlDomain
import org.springframework.stereotype.Component

@Component("operationMode")
class OperationMode {
    // Access Control Domain of the current thread.
    private val acd = ThreadLocal<AccessControlDomain>()

    var currentControlDomain: AccessControlDomain?
        get() = acd.get()
        set(acd) {
            if (acd == null) {
                this.removeCurrentControlDomain()
            } else {
                this.acd.set(acd)
            }
        }

    fun removeCurrentControlDomain() {
        acd.remove()
    }

}
