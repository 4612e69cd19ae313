/*
 * Reads and writes the project property of a ProjectAppConfiguration through a property reference.
 * Both accessors cast their arguments, so a wrong receiver or value type raises
 * ClassCastException.
 */
package jetbrains.youtrack.scripts.gaprest.app

import jetbrains.charisma.persistent.Project
import kotlin.jvm.internal.MutablePropertyReference1Impl

object AppAppUsagesResourceFactoryGetSubResourceForEntityDoCreateClosure1x1 : MutablePropertyReference1Impl(ProjectAppConfiguration::class.java, "project", "getProject()Ljetbrains/charisma/persistent/Project;", 0) {
    override fun get(receiver: Any?): Any? = (receiver as ProjectAppConfiguration).project

    override fun set(receiver: Any?, value: Any?) {
        (receiver as ProjectAppConfiguration).project = value as Project?
    }
}
