// Stand-in for the host server's app packages (jetbrains.youtrack.core.app): an app (XdPlugin, stored as the old
// "Workflow" type) holds its script modules (XdPluginEntry, the "rules") and its widgets (XdWidget).
package jetbrains.youtrack.core.app

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.comparators.asVersion
import jetbrains.youtrack.core.configuration.centralManager
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.XdManyChildrenToParentLink
import kotlinx.dnq.link.XdParentToManyChildrenLink
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.size
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdNullableIntProp
import kotlinx.dnq.xdNullableLongProp
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import mu.KLoggable
import mu.KLogger
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

class XdPlugin(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdPlugin>("Workflow", TransientStoreContainer), KLoggable {
        override val logger: KLogger = logger()

        private val NAME_PATTERN = Regex("^(@[a-z0-9-~][a-z0-9-._~]*/)?[a-z0-9-~][a-z0-9-._~]*$")

        /** The version of the scripting API the server provides: the version and build of the server. */
        val apiVersion: String
            get() = "${jetbrains.youtrack.config.centralManager.appicationVersion}.${jetbrains.youtrack.config.centralManager.appicationBuild}"

        fun find(name: String): XdPlugin? = XdPlugin.filter { it.name eq name }.firstOrNull()

        /** Whether [name] is a valid package name (as npm names packages: lowercase, an optional @scope/). */
        fun isValidName(name: String): Boolean = name.length <= 214 && NAME_PATTERN.matches(name)
    }

    var name: String by xdRequiredStringProp(unique = true)

    var version: Int by xdIntProp()

    /** The version installed by the server itself (predefined apps); null for apps installed by users. */
    var installedVersion: Int? by xdNullableIntProp()

    var title: String? by xdStringProp()

    var description: String? by xdBlobStringProp()

    var url: String? by xdStringProp()

    var readMe: String? by xdBlobStringProp()

    /** The model of a visual (or old MPS) package. */
    var model: String? by xdBlobStringProp()

    var language: XdPackageLanguage by xdLink1(XdPackageLanguage)

    var autoAttach: Boolean by xdBooleanProp()

    var allowAutoUpdate: Boolean by xdBooleanProp()

    /** A permanent app can't be deleted. */
    var permanent: Boolean by xdBooleanProp()

    /** How many scripts the predefined package had as shipped. */
    var originalScriptsCount: Int by xdIntProp()

    var updated: Long by xdLongProp()

    var updatedBy: XdUser? by xdLink0_1(XdUser)

    var minimalApiVersion: String? by xdStringProp()

    var maximalApiVersion: String? by xdStringProp()

    var vendorName: String? by xdStringProp()

    var vendorEmail: String? by xdStringProp()

    var vendorUrl: String? by xdStringProp()

    var icon: String? by xdStringProp()

    var darkIcon: String? by xdStringProp()

    var marketplaceId: Int? by xdNullableIntProp()

    var marketplaceUpdateId: Int? by xdNullableIntProp()

    var availableUpdateId: Int? by xdNullableIntProp()

    var availableUpdateVersion: String? by xdStringProp()

    /** When the package was created. */
    var createdOn: Long by xdLongProp()

    /** Whether the last load created the package (kept by this object only, not stored). */
    var loadedAsNew: Boolean = false

    override fun constructor() {
        createdOn = System.currentTimeMillis()
    }

    /** The script modules of the package. */
    val entries: XdMutableQuery<XdPluginEntry> by xdChildren0_N {
        XdParentToManyChildrenLink<XdPlugin, XdPluginEntry>(XdPluginEntry, XdPluginEntry::plugin, "rules", "workflow", false)
    }

    val widgets: XdMutableQuery<XdWidget> by xdChildren0_N(XdWidget::scriptPackage)

    val tags: XdMutableQuery<XdAppTag> by xdLink0_N(XdAppTag)

    /** A package of the old (MPS) workflow editor. */
    val isMpsPackage: Boolean get() = language == XdPackageLanguage.MPS

    @JvmName("isMpsPackageFun")
    fun isMpsPackage(): Boolean = isMpsPackage

    /** Whether the server provides the scripting API version the package requires. */
    val isCompatible: Boolean
        get() = minimalApiVersion?.let { centralManager.isAppDebugMode || asVersion(it) <= asVersion(apiVersion) } ?: true

    val isFromMarketplace: Boolean get() = marketplaceId != null

    /** A package made by a user: neither shipped with the server nor a predefined workflow. */
    val isCustom: Boolean get() = installedVersion == null && entries.asSequence().none { it.originalHash != null }

    val hasWidgetOrHttp: Boolean get() = widgets.isNotEmpty || tags.contains(XdAppTag.HTTP)

    /** A predefined package none of whose scripts was changed, added or removed. */
    val isPredefinedUnmodified: Boolean
        get() {
            if (isMpsPackage) return allowAutoUpdate
            if (originalScriptsCount != 0 && originalScriptsCount != entries.size) return false
            return entries.asSequence().all { it.isPredefinedUnmodified }
        }

    fun resetUpdatedDate(date: Long, user: XdUser?) {
        updated = date
        updatedBy = user
    }

    /** Drops the required scripting API version (the package was changed on this server). */
    fun resetMinimalApiVersion() {
        logger.debug { "Reset the required API version of $name from $minimalApiVersion" }
        minimalApiVersion = null
    }

    override fun toString() = "App $name"
}

/** A script module of an app package. */
class XdPluginEntry(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdPluginEntry>("Script", TransientStoreContainer) {
        fun findByFullName(fullName: String): XdPluginEntry? = findByFullName(ScriptFullName.parse(fullName))

        fun findByFullName(fullName: ScriptFullName): XdPluginEntry? =
            XdPlugin.find(fullName.pkg)?.entries?.filter { it.name eq fullName.name }?.firstOrNull()

        /** The hash of a script as shipped, not depending on line endings. */
        fun calculateScriptHash(script: String): String {
            val bytes = MessageDigest.getInstance("MD5").digest(script.replace("\r", "").toByteArray(StandardCharsets.UTF_8))
            return bytes.joinToString("") { "%02x".format(it) }
        }
    }

    var plugin: XdPlugin by xdParent { XdManyChildrenToParentLink<XdPluginEntry, XdPlugin>(XdPlugin, XdPlugin::entries, "workflow", "rules") }

    var name: String by xdRequiredStringProp()

    private var scriptBody: String? by xdBlobStringProp("script")

    var script: String
        get() = scriptBody ?: ""
        set(value) {
            scriptBody = value
        }

    var html: String? by xdBlobStringProp()

    var description: String? by xdBlobStringProp()

    /** The hash of the script as shipped with a predefined package; null for the others. */
    var originalHash: String? by xdStringProp()

    var updated: Long by xdLongProp()

    var updatedBy: XdUser? by xdLink0_1(XdUser)

    var traceEnabled: Boolean by xdBooleanProp()

    var traceEnabledTime: Long? by xdNullableLongProp()

    val fullName: ScriptFullName get() = ScriptFullName(plugin.name, name, !plugin.isMpsPackage)

    /** A script of a predefined package as shipped. */
    val isPredefinedUnmodified: Boolean get() = originalHash?.let { it == calculateScriptHash(script) } ?: false

    fun resetUpdatedDate(date: Long, user: XdUser?) {
        updated = date
        updatedBy = user
    }

    override fun toString() = "Script ${runCatching { fullName.toString() }.getOrDefault(xdId)}"
}

/** A widget of an app package, shown at an extension point ([place]) of the user interface. */
class XdWidget(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdWidget>("Widget", TransientStoreContainer) {
        fun find(plugin: XdPlugin, key: String): XdWidget? = plugin.widgets.filter { it.key eq key }.firstOrNull()

        fun find(pluginName: String, key: String): XdWidget? = XdPlugin.find(pluginName)?.let { find(it, key) }

        fun new(plugin: XdPlugin, place: XdWidgetPlace, indexPath: String, key: String): XdWidget = new {
            this.scriptPackage = plugin
            this.place = place
            this.indexPath = indexPath
            this.key = key
        }
    }

    var scriptPackage: XdPlugin by xdParent(XdPlugin::widgets)

    var key: String by xdRequiredStringProp()

    var name: String? by xdStringProp()

    var description: String? by xdStringProp()

    var place: XdWidgetPlace by xdLink1(XdWidgetPlace)

    var indexPath: String by xdRequiredStringProp()

    var iconPath: String? by xdStringProp()

    var settingsSchemaPath: String? by xdStringProp()

    private var permissionNames: String? by xdStringProp("permissions")

    /** The permissions a user needs to see the widget; null when it needs none. */
    var permissions: Set<Permission>?
        get() = permissionNames?.split(',')?.filter { it.isNotEmpty() }?.mapTo(LinkedHashSet()) { Permission.valueOf(it) }
        set(value) {
            permissionNames = value?.joinToString(",") { it.name }
        }

    var expectedHeight: Int? by xdNullableIntProp()

    var expectedWidth: Int? by xdNullableIntProp()

    var defaultHeight: String? by xdStringProp()

    var defaultWidth: String? by xdStringProp()

    /** A widget of a project-level extension point can be attached to projects. */
    val canBeAttached: Boolean get() = place.scope == XdWidgetScope.PROJECT

    override fun toString() = "Widget $key"
}
