package jetbrains.youtrack.scripts.loader

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonPropertyOrder
import jetbrains.youtrack.core.app.XdPackageLanguage
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.scripts.internals.PackagingException
import jetbrains.youtrack.scripts.persistent.versionString
import kotlinx.dnq.query.toList

/**
 * Fixes the order in which the listed properties are written when a manifest is serialized to
 * JSON.
 */
@JsonPropertyOrder(
        "name", "title", "description", "url", "version", "icon", "iconDark", "visual",
        "minYouTrackVersion", "maxYouTrackVersion", "vendor", "changesNotes", "dependencies", "youtrack", "widgets")
class PackageManifest {
    @JsonIgnore
    lateinit var packageManifestFileName: String
    @JsonIgnore
    var sourceJson: String? = null

    @JsonProperty
    lateinit var name: String

    @JsonProperty
    var title: String? = null

    @JsonProperty
    var description: String? = null

    @JsonProperty
    var url: String? = null

    @JsonProperty
    var version: String? = null

    @JsonProperty
    var icon: String? = null

    @JsonProperty
    var iconDark: String? = null

    @JsonProperty
    var vendor: PackageVendor? = null

    @JsonProperty
    var dependencies: Map<String, String>? = null

    @JsonProperty("youtrack")
    @Deprecated(message = "Use 'visual' instead")
    var youTrackAttributes: YouTrackAttributes? = null

    @JsonProperty
    var minYouTrackVersion: String? = null

    @JsonProperty
    var maxYouTrackVersion: String? = null

    @JsonProperty
    var visual: Boolean? = null

    @JsonProperty
    var widgets: List<WidgetManifest>? = null

    @JsonProperty
    var changeNotes: String? = null

    internal constructor()

    /**
     * Rebuilds a manifest from a stored app, for example to export it again.
     */
    internal constructor(persistentPkg: XdPlugin) : this() {
        name = persistentPkg.name
        title = persistentPkg.title
        description = persistentPkg.description
        url = persistentPkg.url
        version = persistentPkg.versionString

        icon = persistentPkg.icon
        iconDark = persistentPkg.darkIcon

        // An app with no widgets gets null here, not an empty list.
        widgets = persistentPkg.widgets.toList().map {
            WidgetManifest(it)
        }.takeIf { it.isNotEmpty() }

        // Only true or null, never false: non-visual apps leave the field unset.
        visual = (persistentPkg.language == XdPackageLanguage.VISUAL)
            .takeIf { it }


        minYouTrackVersion = persistentPkg.minimalApiVersion
        maxYouTrackVersion = persistentPkg.maximalApiVersion

        // Always the current file name, even if the app was first loaded from the obsolete one.
        packageManifestFileName = DEFAULT_FILE_NAME
        vendor = PackageVendor.fromPlugin(persistentPkg)

    }

    fun validate() {
        // Reading an uninitialized lateinit property throws, so this check has to come before the
        // name is used.
        if (!this::name.isInitialized) {
            throw PackagingException(localizer.localizedMsg("PackageManifest.App_name_cannot_be_null"))
        }
        if (!XdPlugin.isValidName(name)) {
            throw PackagingException("${localizer.localizedMsg("PackageManifest.App_name_is_invalid")}: '$name'")
        }
        // The version is optional and is validated only when it is present.
        version?.run {
            if (!AppVersionUtil.validateFormat(this)) {
                throw PackagingException("${localizer.localizedMsg("PackageManifest.App_version_is_invalid")}")
            }
        }
    }

    companion object {
        val DEFAULT_FILE_NAME = "manifest.json"
        val OBSOLETE_FILE_NAME = "package.json"
    }

}
