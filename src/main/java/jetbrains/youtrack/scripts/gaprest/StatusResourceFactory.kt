/*
 * Resolves a Status sub-resource of a script package to one of the three shared Status instances.
 * Each call returns a new ChildLink whose doFind looks up the incoming value's id in a fixed map.
 */
package jetbrains.youtrack.scripts.gaprest

import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.components.impl.link.ChildLink
import jetbrains.gap.resource.metadata.MetaData
import kotlin.reflect.KMutableProperty1

object StatusResourceFactory : ResourceFactory<AbstractScriptPackage, Status> {

    val statuses = mapOf(
        Status.ALLOW_UPDATE.entry(),
        Status.DENY_UPDATE.entry(),
        Status.UPDATE.entry()
    )

    override fun getSubResourceForEntity(parent: AbstractScriptPackage,
                                         property: KMutableProperty1<AbstractScriptPackage, Status>,
                                         meta: MetaData<AbstractScriptPackage, Status>): Any {


        return object : ChildLink<AbstractScriptPackage, Status>(parent, property, meta) {
            override fun doFind(value: Status): Status? {
                // Any id other than allow, deny or update gives null.
                return statuses[value.id]
            }
        }
    }
}
