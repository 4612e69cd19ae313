/*
 * Declares how a plugin configuration records its project usage: available projects given as
 * triples, a full rewrite of string-keyed project bindings, and a command per project.
 */
package jetbrains.youtrack.scripts.service

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.persistent.XdPluginConfiguration

interface PluginUsageService {

    fun storeAsAvailableProjects(configuration: XdPluginConfiguration, bindings: List<Triple<String, String, XdProject>>)
    fun rewriteProjectsBindings(configuration: XdPluginConfiguration, bindings: Map<String, XdProject>)
    fun storeAsProjectCommands(configuration: XdPluginConfiguration, commands: Map<XdProject, String>)
}
