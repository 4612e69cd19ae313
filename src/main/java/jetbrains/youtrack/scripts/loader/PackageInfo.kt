/*
 * Jackson model of a script package's package.json: name, title, description, dependencies and a
 * "youtrack" attribute block. It can be built from a persistent package.
 */
package jetbrains.youtrack.scripts.loader

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import jetbrains.youtrack.scripts.persistent.XdScriptPackage
import java.util.HashMap

class PackageInfo() {
    @JsonProperty lateinit var name: String
    @JsonProperty var title: String? = null
    @JsonProperty var description: String? = null
    @JsonProperty var dependencies: MutableMap<String, String>
    @JsonProperty("youtrack") var youTrackAttributes: YouTrackAttributes

    val youtrackApiVersion: String?
        @JsonIgnore get() {
            // A missing scripting-API dependency yields null.
            val versionSpec = dependencies[JS_PACKAGE_NAME] ?: return null
            // Drops the first character of the spec, so "^1.2" gives "1.2". A one-character spec
            // gives null.
            val minimalVer = if (versionSpec.length > 1) versionSpec.substring(1) else null
            return minimalVer
        }

    /**
     * Runs before the secondary constructor body, so the map and attributes already exist when it
     * writes into them.
     */
    init {
        dependencies = HashMap()
        youTrackAttributes = YouTrackAttributes()
    }

    constructor(persistentPkg: XdScriptPackage) : this() {
        name = persistentPkg.name
        title = persistentPkg.title
        youTrackAttributes.autoAttached = persistentPkg.autoAttach
        youTrackAttributes.readOnly = persistentPkg.readOnly
        val minimalApiVersion = persistentPkg.minimalApiVersion ?: XdScriptPackage.apiVersion
        // Writes the "^" prefix that youtrackApiVersion strips again on read.
        dependencies[JS_PACKAGE_NAME] = "^$minimalApiVersion"
    }

    companion object {
        private const val JS_PACKAGE_NAME = "@jetbrains/youtrack-scripting-api"
    }
}
