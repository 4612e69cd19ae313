/*
 * Turns an app's JSON settings schema into persisted plugged attribute declarations and removes
 * declarations, and their stored values, that the schema no longer yields. processDeclarations
 * drives the work: it checks the JSON, maps each schema property to an attribute type with
 * attributeType, deletes obsolete declarations through deleteObsoleteSettings, then finds or
 * creates the remaining ones. Schema errors surface as PackagingException messages built by
 * exceptionWithPrefix from a subclass-supplied prefix. Subclasses supply that prefix and may react
 * to a removed schema through onSettingsSchemaDelete.
 */
package jetbrains.youtrack.scripts.attributes.service

import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.scripts.attributes.SettingsDeclarationContainer
import jetbrains.youtrack.scripts.attributes.json.SchemaNodeType
import jetbrains.youtrack.scripts.attributes.json.SettingsSchemaNode
import jetbrains.youtrack.scripts.internals.PackagingException
import jetbrains.youtrack.scripts.persistent.XdAppGlobalStorage
import jetbrains.youtrack.scripts.persistent.XdPluggedAttribute
import jetbrains.youtrack.scripts.persistent.XdPluggedAttributeDeclaration
import jetbrains.youtrack.scripts.persistent.XdPluggedAttributeType
import jetbrains.youtrack.scripts.persistent.XdPluggedMultiReferenceAttributeType
import jetbrains.youtrack.scripts.persistent.XdPluggedSingleReferenceAttributeType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import mu.KLogging

/**
 * Keeps plugged attribute declarations in sync with an app's settings schema.
 * Declarations that are no longer in the schema are deleted together with their values.
 */
abstract class AbstractSettingsService(private val objectMapper: ObjectMapper) {
    /**
     * Supplies the logger used when reporting deleted settings.
     */
    companion object : KLogging()

    /**
     * Obsolete declarations are removed before findOrNew runs, so a property whose prototype no
     * longer matches its stored declaration is deleted and then created afresh.
     */
    open fun processDeclarations(settingsContainer: SettingsDeclarationContainer) {
        /**
         * A missing schema skips all declaration handling and only calls the hook, which does
         * nothing in this class.
         */
        if (settingsContainer.settingsSchemaJson == null) {
            onSettingsSchemaDelete(settingsContainer)
            return
        }

        /**
         * The schema is parsed as a plain tree first, so malformed JSON becomes a
         * PackagingException instead of escaping from readValue below.
         */
        validateSchema(settingsContainer)

        val rootNode = objectMapper.readValue(settingsContainer.settingsSchemaJson, SettingsSchemaNode::class.java)
        val properties = rootNode.properties
        /**
         * A schema with no properties keeps no settings, so every existing declaration for the
         * container is deleted.
         */
        if (properties.isNullOrEmpty()) {
            deleteObsoleteSettings(settingsContainer)
            return
        }
        val configEntityType = settingsContainer.settingsExtensionType
        /**
         * Any property without a type or with an unsupported entity throws here, before anything
         * is deleted.
         */
        val actualSettings = rootNode.properties!!.entries.map {
            SettingPrototype(it.key, attributeType(it.value, it.key, settingsContainer))
        }
        deleteObsoleteSettings(settingsContainer, actualSettings)

        rootNode.properties!!.forEach {
            // The type is computed a second time per property, and it gives the same result as in
            // the list above.
            val type = attributeType(it.value, it.key, settingsContainer)
            with(XdPluggedAttributeDeclaration.findOrNew(
                settingsContainer.plugin,
                configEntityType,
                it.key,
                type
            )) {
                scope = it.value.scope?.attributeScope
                // A property counts as required only if its key is listed in the root schema's
                // required array.
                required = rootNode.required.contains(it.key)
            }
        }
    }

    /**
     * Runs instead of all other processing when the container has no schema JSON.
     */
    protected open fun onSettingsSchemaDelete(settingsContainer: SettingsDeclarationContainer) {
    }

    /**
     * Passing an empty list makes every current declaration of the container obsolete.
     */
    protected fun deleteObsoleteSettings(settingsContainer: SettingsDeclarationContainer) {
        deleteObsoleteSettings(settingsContainer, listOf())
    }

    private fun deleteObsoleteSettings(
        settingsContainer: SettingsDeclarationContainer,
        newSettings: List<SettingPrototype>
    ) {
        // Prototypes built from stored declarations keep a reference to that declaration, which
        // the deletion loop uses directly.
        val oldSettings = settingsContainer.settingsDeclarations.map {
            SettingPrototype(it.name, it.attributeType, it)
        }.toSet()
        // Set difference: stored prototypes with no matching prototype from the schema are
        // deleted, so the result depends on how SettingPrototype defines equality.
        val settingsToDelete = oldSettings - newSettings.toSet()

        if (settingsToDelete.isNotEmpty()) {
            val namesStr = settingsToDelete.joinToString(", ") { "'${it.name}'" }
            logger.info {
                "Deleting obsolete '${settingsContainer.plugin.name}' app settings and their values since they were removed from " +
                        "${settingsContainer.settingsSchemaPath} settings declaration or their 'name', " +
                        "'type' or 'x-scope' were changed: $namesStr"
            }
        }

        for (setting in settingsToDelete) {
            // When a prototype carries no declaration, the declaration is looked up by name within
            // the container's plugin and extension type; if none is found, nothing is deleted.
            val declaration: XdPluggedAttributeDeclaration? =
                setting.declaration
                    ?: XdPluggedAttributeDeclaration.allAttributeDeclarationsQuery(
                        settingsContainer.plugin,
                        settingsContainer.settingsExtensionType
                    ).filter { it.name eq setting.name }.firstOrNull()

            if (declaration != null) {
                // Attribute values are deleted before their declaration so that no values are left
                // referring to a removed declaration.
                for (it in XdPluggedAttribute.findAll(declaration).asSequence()) {
                    it.delete()
                }
                declaration.delete()
            }
        }
    }

    /**
     * Only the parse error's original message is kept, after the subclass prefix.
     */
    private fun validateSchema(settingsContainer: SettingsDeclarationContainer) {
        try {
            objectMapper.readTree(settingsContainer.settingsSchemaJson!!)
        } catch (e: JsonParseException) {
            throw PackagingException(localizedErrorPrefix(settingsContainer) + e.originalMessage)
        }
    }

    /**
     * Maps a schema node to an attribute type or throws; for example, type STRING with format
     * "secret" gives SECRET, while any other format or none gives STRING.
     */
    private fun attributeType(
        node: SettingsSchemaNode, name: String, settings: SettingsDeclarationContainer
    ): XdPluggedAttributeType<*, *> = when (node.type ?: throw exceptionWithPrefix(
        settings,
        "SettingsService.Setting_type_is_required_{0}",
        name
    )) {
        SchemaNodeType.BOOLEAN -> XdPluggedAttributeType.BOOLEAN
        SchemaNodeType.INTEGER -> XdPluggedAttributeType.LONG
        SchemaNodeType.NUMBER -> XdPluggedAttributeType.DOUBLE
        SchemaNodeType.STRING -> if (node.format == "secret") {
            XdPluggedAttributeType.SECRET
        } else {
            XdPluggedAttributeType.STRING
        }
        SchemaNodeType.OBJECT -> {
            // An object setting must name its entity in x-entity; an app global storage entity is
            // always rejected.
            val entityType = node.entity ?: throw exceptionWithPrefix(
                settings,
                "SettingsService.Setting_with_type_{0}_requires_x-entity_to_be_set_{1}",
                node.type!!.name.lowercase(),
                name
            )
            if (entityType != XdAppGlobalStorage.entityType) {
                XdPluggedSingleReferenceAttributeType.findForTypeOrNull(entityType)
                    ?: throw exceptionWithPrefix(
                        settings,
                        "SettingsService.Setting_x-entity_type_{0}_is_not_supported_{1}",
                        entityType,
                        name
                    )
            } else {
                throw exceptionWithPrefix(
                    settings,
                    "SettingsService.Setting_x-entity_type_{0}_is_not_supported_{1}",
                    entityType,
                    name
                )
            }
        }
        SchemaNodeType.ARRAY -> {
            // Array settings must describe their items, which must be objects with an x-entity
            // that has a multi-reference attribute type.
            val itemsSchema = node.items ?: throw exceptionWithPrefix(
                settings,
                "SettingsService.Array_setting_requires_items_property_to_be_specified_{0}",
                node.type!!.name.lowercase(),
                name
            )
            if (itemsSchema.type != SchemaNodeType.OBJECT) {
                // Unlike the other checks, this one throws IllegalArgumentException with an
                // unlocalized message and no prefix.
                throw IllegalArgumentException("Array setting with non-object type is not supported [${name}]")
            }
            val entityType = itemsSchema.entity ?: throw exceptionWithPrefix(
                settings,
                "SettingsService.Array_setting_with_type_{0}_requires_x-entity_to_be_set_{1}",
                node.type!!.name.lowercase(),
                name
            )
            XdPluggedMultiReferenceAttributeType.findForTypeOrNull(entityType)
                ?: throw exceptionWithPrefix(
                    settings,
                    "SettingsService.Setting_x-entity_type_{0}_is_not_supported_{1}",
                    entityType,
                    name
                )
        }
    }

    /**
     * Fills the localized message's placeholders with params in order and puts the subclass prefix
     * in front.
     */
    private fun exceptionWithPrefix(
        settingsContainer: SettingsDeclarationContainer, messageId: String, vararg params: String
    ) = PackagingException(localizedErrorPrefix(settingsContainer) + localizer.localizedMsg(messageId, *params))

    /**
     * Gives the text placed before every PackagingException message built by this class.
     */
    abstract fun localizedErrorPrefix(settingsContainer: SettingsDeclarationContainer): String
}
