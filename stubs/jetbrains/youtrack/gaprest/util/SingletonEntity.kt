// Stand-in for the host REST framework's (gaprest) singleton resource entity: a value not kept as a store entity
// (settings, statuses, requests), whose delegated properties live in the instance.
package jetbrains.youtrack.gaprest.util

import jetbrains.gap.resource.Entity

open class SingletonEntity : Entity() {
    /** Whether the value is the default one. */
    open val isDefault: Boolean get() = false
}
