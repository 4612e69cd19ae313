// Stand-in for the host server's project plugins (jetbrains.charisma.persistent): a module adds a sub-resource to every
// project with a ProjectPluginExtension bean; the host serves what get() gives under `<project>/<name>`.
package jetbrains.charisma.persistent

/** A sub-resource of a project, given by a project plugin extension. */
interface ProjectPlugin

interface ProjectPluginExtension {
    /** The path of the sub-resource under a project. */
    val name: String

    fun get(resource: Project): ProjectPlugin
}
