/*
 * Bundles a pluggable object with the project its requirements are validated against.
 */
package jetbrains.youtrack.scripts.model

import jetbrains.youtrack.core.persistent.issue.XdProject

class RequirementsValidationContext(
    pluggableObject: PluggableObject,
    val project: XdProject
) : AbstractObjectAwareContext(pluggableObject)
