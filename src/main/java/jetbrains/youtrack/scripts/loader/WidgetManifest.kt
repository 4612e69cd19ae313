/*
 * Describes a widget manifest that Jackson reads from or writes to JSON, or that is built from a
 * persisted XdWidget. Once the manifest is filled, validate() checks it in a fixed order. The
 * checks cover the required fields, the key format, the place and the schema file extension. They
 * then cover which dimensions apply to the place and their units, the permission names, and the
 * properties a given place requires. The first failure throws a PackagingException with a
 * localized message.
 */
package jetbrains.youtrack.scripts.loader

import com.fasterxml.jackson.annotation.JsonAlias
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonPropertyOrder
import jetbrains.youtrack.core.app.XdWidget
import jetbrains.youtrack.core.app.XdWidgetPlace
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.scripts.internals.PackagingException
import jetbrains.youtrack.scripts.persistent.fromName
import kotlin.reflect.KMutableProperty1

/**
 * Fixes the order of fields in serialized JSON, so the same manifest always produces the same
 * output.
 */
@JsonPropertyOrder("key", "name", "extensionPoint", "description", "indexPath",
    "iconPath", "settingsSchemaPath", "permissions", "expectedDimensions", "defaultDimensions")
class WidgetManifest() {
    @JsonProperty
    lateinit var key: String

    @JsonProperty
    lateinit var indexPath: String

    /**
     * Input may use either "extensionPoint" or "place", and validation errors refer to this field
     * as "place".
     */
    @JsonAlias("place")
    @JsonProperty
    lateinit var extensionPoint: String

    @JsonProperty
    var name: String? = null

    @JsonProperty
    var description: String? = null

    @JsonProperty
    var iconPath: String? = null

    @JsonProperty
    var permissions: List<String>? = null

    @JsonProperty
    var expectedDimensions: ExpectedDimensions? = null

    @JsonProperty
    var defaultDimensions: DefaultDimensions? = null

    @JsonProperty
    var settingsSchemaPath: String? = null

    /**
     * Copies a persisted widget, storing its place and permissions as enum names. Null permissions
     * stay null rather than becoming an empty list.
     */
    constructor(persistentWidget: XdWidget) : this() {
        key = persistentWidget.key
        indexPath = persistentWidget.indexPath
        extensionPoint = persistentWidget.place.name
        name = persistentWidget.name
        iconPath = persistentWidget.iconPath
        settingsSchemaPath = persistentWidget.settingsSchemaPath
        permissions = persistentWidget.permissions?.map { it.name }
        description = persistentWidget.description
        expectedDimensions = ExpectedDimensions.fromWidget(persistentWidget)
        defaultDimensions = DefaultDimensions.fromWidget(persistentWidget)
    }

    /**
     * The isInitialized checks must run first, because reading an unset lateinit property throws
     * UninitializedPropertyAccessException instead of PackagingException.
     */
    fun validate() {
        val requiredPropertyException = { prop: String ->
            PackagingException(
                localizer.localizedMsg("ScriptLoader.Widget_manifest_property_{0}_is_required", prop)
            )
        }
        if (!this::key.isInitialized) {
            throw requiredPropertyException("key")
        }
        if (!this::indexPath.isInitialized) {
            throw requiredPropertyException("indexPath")
        }
        if (!this::extensionPoint.isInitialized) {
            throw requiredPropertyException("place")
        }
        // For example, "my-widget.v2" passes, while "My Widget" fails because of the uppercase
        // letters and the space.
        if (key.isBlank() || !KEY_REGEX.matches(key)) {
            throw PackagingException(localizer.localizedMsg("ScriptLoader.Incorrect_widget_key_{0}", key))
        }
        // APP_SETTINGS is a real place but is rejected here. Any name that fromString cannot map
        // is rejected too.
        if (extensionPoint == XdWidgetPlace.APP_SETTINGS.name ||
            XdWidgetPlace.fromString(extensionPoint) == null) {
            throw PackagingException(
                localizer.localizedMsg("ScriptLoader.Incorrect_widget_place_declaration_{0}", extensionPoint)
            )
        }

        settingsSchemaPath?.let {
            // The check is by suffix only and is case-sensitive, so "schema.JSON" fails.
            if (!it.endsWith(".json")) {
                throw PackagingException(localizer.localizedMsg("ScriptLoader.Widget_settings_schema_file_must_be_json"))
            }
        }

        // MARKDOWN and DASHBOARD_WIDGET accept only defaultDimensions, and every other place
        // accepts only expectedDimensions.
        if (expectedDimensions != null && getDefaultDimensionPlaces().contains(extensionPoint)) {
            throw PackagingException(
                localizer.localizedMsg("ScriptLoader.ExpectedDimensions_for_{0}_is_not_applicable_for_{1}", key, extensionPoint)
            )
        }
        if (defaultDimensions != null && !getDefaultDimensionPlaces().contains(extensionPoint)) {
            throw PackagingException(
                localizer.localizedMsg("ScriptLoader.DefaultDimensions_for_{0}_is_not_applicable_for_{1}", key, extensionPoint)
            )
        }
        if (defaultDimensions != null) {
            // Each unit must pass checkUnitIs: "fr" for dashboards, and "px" or "%" for markdown.
            if (extensionPoint == XdWidgetPlace.DASHBOARD_WIDGET.name && !defaultDimensions!!.checkUnitIs("fr")) {
                throw PackagingException(
                    localizer.localizedMsg("ScriptLoader.DefaultDimension_for_{0}_in_{1}_place_must_be_in_fr_unit", key, extensionPoint)
                )
            }
            if (extensionPoint == XdWidgetPlace.MARKDOWN.name && !defaultDimensions!!.checkUnitIs("px", "%")) {
                throw PackagingException(
                    localizer.localizedMsg("ScriptLoader.DefaultDimension_for_{0}_in_{1}_place_must_be_in_px_or_%_unit", key, extensionPoint)
                )
            }
        }
        permissions?.forEach {
            // Stops at the first name that Permission.fromName cannot resolve.
            if (Permission.fromName(it) == null) {
                throw PackagingException(
                    localizer.localizedMsg("ScriptLoader.Widget_{0}_permission_{1}_is_invalid", key, it)
                )
            }
        }
        val requiredPlacePropertyException = { prop: String ->
            PackagingException(
                localizer.localizedMsg("ScriptLoader.Widget_manifest_property_{0}_is_required_for_{1}_place", prop, extensionPoint)
            )
        }
        // Only null fails this check, so an empty description still passes. The error names the
        // Kotlin property, such as "iconPath".
        requiredPropertiesByPlace[extensionPoint]?.forEach { property ->
            if (property.get(this) == null) {
                throw requiredPlacePropertyException(property.name)
            }
        }
    }

    companion object {
        /**
         * Allows only lowercase letters, digits, '-', '_', '.' and '~', with at least one
         * character.
         */
        val KEY_REGEX = Regex("^[a-z0-9\\-_.~]+$")

        // Optional manifest properties that become mandatory for widgets in a given place
        val requiredPropertiesByPlace = mapOf<String, Set<KMutableProperty1<WidgetManifest, String?>>>(
            XdWidgetPlace.HELPDESK_CHANNEL.name to setOf(WidgetManifest::iconPath, WidgetManifest::description)
        )
    }
}

/**
 * Returns the places where defaultDimensions is allowed. A new set is built on each call.
 */
private fun getDefaultDimensionPlaces() = setOf(
    XdWidgetPlace.MARKDOWN.name,
    XdWidgetPlace.DASHBOARD_WIDGET.name
)
