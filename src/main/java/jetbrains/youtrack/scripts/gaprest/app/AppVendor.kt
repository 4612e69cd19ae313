/*
 * Carries the optional vendor name, url and email for a script package. Whether it is accessible
 * depends on READ access to that package's underlying entity.
 */
package jetbrains.youtrack.scripts.gaprest.app

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.isAccessible
import jetbrains.youtrack.scripts.gaprest.AbstractScriptPackage

class AppVendor(
        val app: AbstractScriptPackage,
        val name: String? = null,
        val url: String? = null,
        val email: String? = null
) : DelegateProvider<Entity>() {

    /**
     * Jackson leaves this getter out when serializing.
     */
    @get:JsonIgnore
    val id: String
        get() {
            return ""
        }

    protected fun isAccessible(): Boolean {
        // The check looks only at the owning package's entity, so every vendor of one package
        // shares its result.
        return app.xdEntity.isAccessible(Operation.READ)
    }
}
