/*
 * Brings an app's stored entity-extension attribute declarations in line with its
 * entity-extensions.json. The file is parsed, validated, mapped to a set of attribute prototypes,
 * and compared with the declarations already stored for the plugin. Stored prototypes that are
 * absent from the JSON are deleted together with their attribute values, and then every prototype
 * from the JSON is found or created. When the file is missing, only custom apps lose their
 * declarations. Validation must run before mapping, because mapping dereferences the entity types
 * and property types that validation has checked for null.
 */
package jetbrains.youtrack.scripts.attributes

import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.scripts.access.AccessControlDomain
import jetbrains.youtrack.scripts.attributes.json.EntitiesJson
import jetbrains.youtrack.scripts.attributes.json.EntityExtension
import jetbrains.youtrack.scripts.attributes.json.EntityExtensionProperty
import jetbrains.youtrack.scripts.internals.PackagingException
import jetbrains.youtrack.scripts.persistent.XdAppGlobalStorage
import jetbrains.youtrack.scripts.persistent.XdPluggedAttribute
import jetbrains.youtrack.scripts.persistent.XdPluggedAttributeDeclaration
import jetbrains.youtrack.scripts.persistent.XdPluggedAttributeType
import jetbrains.youtrack.scripts.persistent.XdPluggedMultiReferenceAttributeType
import jetbrains.youtrack.scripts.persistent.XdPluggedSingleReferenceAttributeType
import jetbrains.youtrack.scripts.persistent.entityExtensionsFile
import jetbrains.youtrack.scripts.ydata.customFieldsAccessControl
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import mu.KLogging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service

@Service
class EntityExtensionService @Autowired constructor(
    @param:Qualifier("declarationObjectMapper") private val objectMapper: ObjectMapper
) {

    companion object: KLogging()

    /**
     * Any malformed JSON, unsupported entity type or unsupported property type aborts with a
     * PackagingException before any declaration is deleted or created.
     */
    fun processDeclarations(plugin: XdPlugin) {
        if (plugin.entityExtensionsFile == null) {
            if (!plugin.isCustom) return // only custom apps get their extensions deleted
            val attributesToDelete = findAllExitingDeclarations(plugin)
            if (attributesToDelete.isNotEmpty()) {
                logger.info { "entity-extensions.json is deleted from app '${plugin.name}'. Deleting extensions for ${attributesToDelete.map { it.extendedEntityType }.toSet().joinToString()} types" }
                deleteAttributeDeclarations(plugin, attributesToDelete)
            }
            return
        }
        val json = try {
            objectMapper.readValue(plugin.entityExtensionsFile?.content, EntitiesJson::class.java)
        } catch (e: JsonMappingException) {
            throw PackagingException(localizer.localizedMsg("EntityExtensionService.Entity_type_extension_JSON_error_{0}", e.originalMessage))
        }
        validate(json)

        /**
         * The double-bang is covered by validate, which rejects a null entityType just above;
         * duplicate prototypes across extensions collapse in the set.
         */
        val newAttributes = json.extensions.flatMap { ext -> mappedProperties(ext, ext.entityType!!) }.toSet()
        val existingAttributes = findAllExitingDeclarations(plugin)
        /**
         * The subtraction uses prototype equality, so a stored declaration whose JSON entry
         * differs in a compared field ends up in the delete set. Deletion runs before creation: if
         * the order were reversed, findOrNew could return a declaration that this step then
         * removes by type and name.
         */
        deleteAttributeDeclarations(plugin, existingAttributes - newAttributes)
        createAttributeDeclarations(plugin, newAttributes)

        /**
         * Global storage is initialised only when at least one new prototype extends the global
         * storage entity type.
         */
        if (newAttributes.any { it.extendedEntityType == XdAppGlobalStorage.entityType }) {
            XdAppGlobalStorage.init(plugin)
        }
    }

    /**
     * The entity type is passed separately because the caller has already asserted that it is
     * non-null.
     */
    private fun mappedProperties(entityExtension: EntityExtension, entityType: String): Set<AttributeDeclarationPrototype> {
        return entityExtension.properties.map { (n, p) ->
            AttributeDeclarationPrototype(n, p.multi, resolvePropertyType(p, n), entityType)
        }.toSet()
    }

    fun validate(entitiesJson: EntitiesJson) {
        entitiesJson.extensions.forEach { ext ->
            if (ext.entityType == null) throw PackagingException(localizer.localizedMsg("EntityExtensionService.Entity_type_is_required"))
            // The supported set is recomputed for every extension, since getSupportedEntityTypes
            // builds it from scratch on each call.
            if (ext.entityType !in getSupportedEntityTypes()) throw PackagingException(
                localizer.localizedMsg(
                    "EntityExtensionService.Entity_type_{0}_is_not_supported",
                    ext.entityType
                )
            )
            // Only a missing type is rejected here; an unknown type name is reported later by
            // resolvePropertyType during mapping.
            ext.properties.forEach { (n, p) ->
                if (p.type == null) throw PackagingException(
                    localizer.localizedMsg(
                        "EntityExtensionService.Property_type_is_required_for_{0}_{1}",
                        ext.entityType,
                        n
                    )
                )
            }
        }
    }

    private fun getSupportedEntityTypes(): Set<String> {
        return customFieldsAccessControl
                .getYTypes(AccessControlDomain.WORKFLOW, false)
                .map { it.name }
                .toSet()
    }

    private fun createAttributeDeclarations(plugin: XdPlugin, prototypes: Set<AttributeDeclarationPrototype>) {
        if (prototypes.isEmpty()) return
        prototypes.forEach { d ->
            val attr = XdPluggedAttributeDeclaration.findOrNew(plugin, d.extendedEntityType, d.name, d.attributeType)
            // A declaration that already exists is updated in place, so its multi flag and
            // extension marker are overwritten as well.
            attr.multi = d.multi
            attr.isEntityExtension = true
            if (attr.isNew) {
                logger.info { "Added new extension property in '${plugin.name}' app: $d}" }
            }
        }
    }

    /**
     * For each prototype, all stored attribute values are deleted before the declaration itself;
     * an empty set returns early and writes no log line.
     */
    private fun deleteAttributeDeclarations(plugin: XdPlugin, prototypes: Set<AttributeDeclarationPrototype>) {
        if (prototypes.isEmpty()) return
        prototypes.forEach { d ->
            val decl = XdPluggedAttributeDeclaration.find(plugin, d.extendedEntityType, d.name)
            XdPluggedAttribute.findAll(decl).asSequence().forEach {
                it.delete()
            }
            decl.delete()
        }
        logger.info { "Deleted attribute declarations and all related data in '${plugin.name}' app: ${prototypes.joinToString("; ")}" }
    }

    /**
     * Returns all existing attribute declarations of entity extension for supported entity types.
     */
    private fun findAllExitingDeclarations(plugin: XdPlugin): Set<AttributeDeclarationPrototype> {
        // Declarations for entity types that are no longer supported are left out here, so the
        // comparison in processDeclarations never deletes them.
        val targetTypes = getSupportedEntityTypes()
        return XdPluggedAttributeDeclaration
            .filter {
                (it.plugin eq plugin) and (it.isEntityExtension eq true)
            }
            .asSequence()
            .filter { d ->
                d.extendedEntityType in targetTypes
            }
            .map {
                AttributeDeclarationPrototype(it.name, it.multi, it.attributeType, it.extendedEntityType)
            }
            .toSet()
    }

    /**
     * Primitive names map directly, for example "int" or "long" to LONG and "float" to DOUBLE. Any
     * other name is looked up as a reference type, multi or single according to the property's
     * multi flag, and a failed lookup throws.
     */
    private fun resolvePropertyType(
        property: EntityExtensionProperty,
        name: String
    ): XdPluggedAttributeType<*, XdPluggedAttribute<*>> {
        return when {
            property.type == "string" -> XdPluggedAttributeType.STRING
            property.type == "boolean" -> XdPluggedAttributeType.BOOLEAN
            property.type == "integer" || property.type == "int" || property.type == "long" -> XdPluggedAttributeType.LONG
            property.type == "float" || property.type == "double" -> XdPluggedAttributeType.DOUBLE
            // The global storage entity type is rejected as a property type before the reference
            // lookup is attempted.
            property.type == XdAppGlobalStorage.entityType -> throwTypeNotSupported(property, name)
            else -> (if (property.multi) {
                XdPluggedMultiReferenceAttributeType.findForTypeOrNull(property.type!!) ?: throwTypeNotSupported(
                    property, name
                )
            } else {
                XdPluggedSingleReferenceAttributeType.findForTypeOrNull(property.type!!)
                    ?: throwTypeNotSupported(property, name)
            }) as XdPluggedAttributeType<*, XdPluggedAttribute<*>>
        }
    }

    private fun throwTypeNotSupported(
        property: EntityExtensionProperty,
        name: String
    ): Nothing {
        // For example, type "Foo" with multi set to true is reported as "Foo (multi)".
        val type = property.type + if (property.multi) " (multi)" else ""
        throw PackagingException(
            localizer.localizedMsg(
                "EntityExtensionService.Property_type_{0}_of_{1}_is_not_supported",
                type,
                name
            )
        )
    }

}

val entityExtensionService: EntityExtensionService
  get() = ServiceLocator.getBean(EntityExtensionService::class.java.simpleName.let { "${it.take(1).lowercase()}${it.drop(1)}" }) as EntityExtensionService
