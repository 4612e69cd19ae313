/*
 * Read-only view over one Permission, filled in by Widget.permissions, with the operation reduced
 * to its name.
 */
package jetbrains.youtrack.scripts.gaprest.app

import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.util.SingletonEntity

open class WidgetPermission : SingletonEntity() {
    internal var permission: Permission? = null

    /**
     * Every getter yields null while permission is unset.
     */
    open val name get() = permission?.name
    open val visibleName get() = permission?.visibleName
    open val description get() = permission?.description
    open val operation get() = permission?.operation?.name
    open val key get() = permission?.key
    open val isGlobal get() = permission?.isGlobal
    open val persistentClass get() = permission?.persistentClass

    /**
     * Always readable, with no check of its own.
     */
    override fun isAccessible() = true
}
