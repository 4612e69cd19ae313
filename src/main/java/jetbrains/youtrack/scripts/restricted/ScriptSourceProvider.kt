/*
 * Resolves a required module name to the source text of a stored plugin script. Two fixed aliases
 * are mapped first, and the versioned scripting API package is mapped too. A found script is
 * reported to the context from scriptingContextHolder before its text is returned. An unknown name
 * ends in an IllegalArgumentException.
 */
package jetbrains.youtrack.scripts.restricted

import java.io.IOException
import java.net.URISyntaxException
import jetbrains.youtrack.core.app.ScriptFullName
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder

/**
 * Names here are rebuilt with the third ScriptFullName argument set to true; "v1" is folded into
 * the full package name.
 */
private val VERSIONED_PACKAGES = setOf("v1", "@jetbrains/youtrack-scripting-api")

open class ScriptSourceProvider {
    @Throws(IOException::class, URISyntaxException::class)
    open fun find(requiredName: String): String {
        val uriString = when {
            requiredName == "kotlin" -> "@jetbrains/kotlin/kotlin"
            requiredName == "kotlin-workflow-api" -> "@jetbrains/kotlin-workflow-api/kotlin-workflow-api"
            else -> requiredName
        }

        val name = ScriptFullName.parse(uriString).let {
            if (it.pkg in VERSIONED_PACKAGES)
                // For example, a parsed package "v1" becomes "@jetbrains/youtrack-scripting-api",
                // keeping the same name and setting the flag to true.
                ScriptFullName(if (it.pkg == "v1") "@jetbrains/youtrack-scripting-api" else it.pkg, it.name, true)
            else it
        }

        XdPluginEntry.findByFullName(name)?.let { requiredScript ->
            scriptingContextHolder.get().scriptRequired(requiredScript)
            return requiredScript.script
        }

        throw IllegalArgumentException("Script $name not found")
    }
}
