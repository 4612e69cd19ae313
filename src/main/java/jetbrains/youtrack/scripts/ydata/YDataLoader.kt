/*
 * Builds JavaScript stub source for workflow and import scripts by rendering a FreeMarker template
 * over a model of projects, custom field types and link types. getYProjects loads every project
 * the current user may update into a shared sorted type map, then loads project defaults and the
 * user's visible groups. getJsStubs chooses where templates are read from, places that model and
 * helper objects in the template data, and renders the template to a string. IgnoredMethods is
 * passed to the template as a set of method keys that can be recorded and later checked off.
 */
package jetbrains.youtrack.scripts.ydata

import freemarker.cache.FileTemplateLoader
import freemarker.template.Configuration
import freemarker.template.SimpleHash
import freemarker.template.TemplateException

import java.io.File
import java.io.IOException
import java.io.StringWriter
import java.net.URL
import java.util.HashSet
import java.util.TreeMap

import jetbrains.youtrack.core.configuration.centralManager
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.isAccessible
import jetbrains.youtrack.core.security.loggedInUserOrNull
import jetbrains.youtrack.persistent.visibleGroupsSorted
import jetbrains.youtrack.scripts.access.AccessControlDomain
import jetbrains.youtrack.scripts.meta.MethodType
import jetbrains.youtrack.scripts.meta.YBundle
import jetbrains.youtrack.scripts.meta.YClazz
import jetbrains.youtrack.scripts.meta.YField
import jetbrains.youtrack.scripts.meta.YGroup
import jetbrains.youtrack.scripts.meta.YMethod
import jetbrains.youtrack.scripts.meta.YProjects
import jetbrains.youtrack.scripts.persistent.yCustomFieldsHolder

import jetbrains.mps.webr.runtime.freemarker.ClasspathTemplateLoader

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.toList

import org.springframework.stereotype.Component

@Component("yDataLoader")
class YDataLoader {

    @Throws(IOException::class, TemplateException::class)
    fun getWorkflowJsStubs(): String = getJsStubs(AccessControlDomain.WORKFLOW)

    @Throws(IOException::class, TemplateException::class)
    fun getImportJsStubs(): String = getJsStubs(AccessControlDomain.IMPORT)

    /**
     * Read anew on every access; a null or empty value makes getJsStubs load templates from the
     * classpath.
     */
    private val templatesSourceRoot: String?
        get() = System.getProperty("jetbrains.youtrack.scriptSourceRoot")

    fun getYProjects(acd: AccessControlDomain): YProjects {
        // The same map is filled by each loadProject call and by loadProjectDefaults, and its
        // values come out sorted by key.
        val ytypes = TreeMap<String, YBundle>()
        // The sequence is lazy, so the toList call below makes all loadProject calls run before
        // loadProjectDefaults sees the map.
        val projects = XdProject.all().asSequence()
                .filter { it.isAccessible(Operation.UPDATE) }
                .map { customFieldsAccessControl.loadProject(it, ytypes) }
                .toList()


        val defaults = customFieldsAccessControl.loadProjectDefaults(ytypes)


        // With no logged-in user the group list is empty rather than null.
        val groups = (loggedInUserOrNull?.visibleGroupsSorted?.toList() ?: emptyList())
                .map { YGroup(it.name) }

        return YProjects(ytypes.values.toList(), customFieldsAccessControl.getYTypes(acd, true), projects.toList(), defaults, groups)
    }

    @Throws(IOException::class, TemplateException::class)
    private fun getJsStubs(acd: AccessControlDomain): String {
        val cfg = Configuration()
        // Only the exact template name is looked up, with no locale-suffixed variants tried first.
        cfg.localizedLookup = false
        val templatesSourceRoot = templatesSourceRoot
        // In debug mode templates are read straight from the source tree
        if (centralManager.isAppDebugMode && !templatesSourceRoot.isNullOrEmpty()) {
            cfg.setTemplateLoader(FileTemplateLoader(File("$templatesSourceRoot/youtrack-workflow/src/main/resources/jetbrains/youtrack/workflow/jsTemplates")))
        } else {
            val classLoader = CustomFieldsAccessControl::class.java.classLoader
            cfg.setTemplateLoader(object : ClasspathTemplateLoader(classLoader) {
                // Template names stay short because this loader adds the package path in front of
                // them.
                override fun getURL(name: String): URL {
                    return super.getURL("jetbrains/youtrack/workflow/jsTemplates/$name")
                }
            })
        }
        val template = cfg.getTemplate("wf_entities_module.jst")
        val writer = StringWriter()
        val yprojects = getYProjects(acd)
        // The Y classes themselves are exposed, so the template can work with those types
        // directly.
        val data: Map<String, Any> = mapOf(
                "ytypes" to yprojects.types,
                "linkTypes" to yCustomFieldsHolder.getLinks(),
                "YClass" to YClazz::class.java,
                "YField" to YField::class.java,
                "YMethod" to YMethod::class.java,
                "ignoredMethods" to IgnoredMethods())
        template.process(SimpleHash(data, template.configuration.objectWrapper), writer)
        return writer.buffer.toString()
    }

    /**
     * A new instance is made for each render, so recorded keys never carry over between calls.
     */
    class IgnoredMethods {
        private val methods = HashSet<String>()

        /**
         * Returns false and records nothing for a null method, and otherwise returns true even if
         * the key was already present.
         */
        fun put(clazz: YClazz, yMethod: YMethod?): Boolean {
            if (yMethod == null) return false
            methods.add(name(clazz, yMethod))
            return true
        }

        /**
         * Returns true only once per put: after put on an instance method, the first call returns
         * true and the second returns false.
         */
        fun isIgnoredThenRemove(yClazz: YClazz, yMethod: YMethod): Boolean =
                methods.remove(name(yClazz, yMethod))

        private fun name(clazz: YClazz, yMethod: YMethod): String {
            // For class "Issue", an instance method "foo" gives "Issue#foo" and any other type
            // gives "Issue.foo", so the two kinds never share a key.
            val separator = if (yMethod.methodType == MethodType.INSTANCE) "#" else "."
            return clazz.name + separator + yMethod.name
        }
    }
}
