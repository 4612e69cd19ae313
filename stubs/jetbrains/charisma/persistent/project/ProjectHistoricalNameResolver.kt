// Stand-in for the host server's project lookup by key (jetbrains.charisma.persistent.project.ProjectHistoricalNameResolver,
// a bean injected by type): finds a project by its key; the stand-in host keeps no former keys of projects.
package jetbrains.charisma.persistent.project

import jetbrains.youtrack.core.persistent.issue.XdProject

open class ProjectHistoricalNameResolver {
    open fun resolveByShortName(shortName: String): XdProject? = XdProject.findByKey(shortName)
}
