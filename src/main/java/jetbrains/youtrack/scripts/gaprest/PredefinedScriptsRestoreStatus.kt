/*
 * Presents the state of predefined workflow script packages as a singleton REST entity. isDefault
 * reads true only when the loader has nothing left to restore, and an update carrying isDefault
 * set to true asks the loader to restore everything. The loader bean is fetched from the service
 * locator on each use.
 */
package jetbrains.youtrack.scripts.gaprest

import jetbrains.gap.resource.Entity
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.util.SingletonEntity
import jetbrains.youtrack.scripts.loader.PredefinedScriptPackagesLoader
import jetbrains.youtrack.spring.runtime.ServiceLocator

open class PredefinedScriptsRestoreStatus : SingletonEntity() {

    private val predefinedWorkflowsLoader
        get() = ServiceLocator.getBean("predefinedWorkflowsLoader") as PredefinedScriptPackagesLoader

    override val isDefault get() = !predefinedWorkflowsLoader.hasPackagesToRestore()

    override fun updateFrom(that: Entity) {
        val status = that as PredefinedScriptsRestoreStatus

        // Only acts when the incoming data actually contains isDefault and it is true; sending
        // false or omitting the field does nothing.
        if (that.provides(PredefinedScriptsRestoreStatus::isDefault) && status.isDefault) {
            predefinedWorkflowsLoader.restoreAll()
        }
    }

    override fun isAccessible(): Boolean {
        return security.hasPermission(loggedInUser, Permission.UPDATE_PROJECT)
            || security.hasPermission(loggedInUser, Permission.ADMIN_READ_APP)
    }
}
