/*
 * Stores a declaration of an attribute that a plugin attaches to a named entity type, and finds
 * those declarations by plugin, entity type and name. A lookup widens the entity type to that type
 * and all its ancestors in the XdModel hierarchy, so a declaration made for a parent type also
 * applies to subtypes. Configuration lookups search the given configuration first and then walk up
 * its parentConfiguration chain. Reading and writing values is delegated to the linked
 * attributeType, and asYField exposes the declaration as a workflow field whose name prefix
 * depends on whether it belongs to a plugin configuration.
 */
package jetbrains.youtrack.scripts.persistent

import java.util.LinkedHashSet
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.annotations.ApiClass
import jetbrains.youtrack.core.annotations.ApiJsDocIgnore
import jetbrains.youtrack.core.annotations.ApiMethod
import jetbrains.youtrack.core.annotations.ApiProperty
import jetbrains.youtrack.core.annotations.ApiPropertyAccess
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.annotations.ApiVisualIgnore
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.l10n.LocalizationObject
import jetbrains.youtrack.core.l10n.LocalizedLogicException
import jetbrains.youtrack.scripts.meta.YCardinality
import jetbrains.youtrack.scripts.meta.YField
import jetbrains.youtrack.scripts.meta.YTypeReference
import kotlin.reflect.KProperty1
import kotlin.sequences.Sequence
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.creator.findOrNew
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toSet
import kotlinx.dnq.toXd
import kotlinx.dnq.util.XdHierarchyNode
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

@ApiClass
@ApiJsDocIgnore
@ApiVisualIgnore
class XdPluggedAttributeDeclaration(entity: Entity) : XdEntity(entity) {
    /**
     * The entity type is registered in TransientStoreContainer, so every query in the companion
     * runs against that store.
     */
    companion object : XdNaturalEntityType<XdPluggedAttributeDeclaration>("PluggedAttributeDeclaration", TransientStoreContainer) {
        /**
         * The settings prefix begins with the plain prefix, so a field name carrying the settings
         * prefix also starts with the plain one.
         */
        const val INTERNAL_NAME_PREFIX = "\$\$plugged."
        const val INTERNAL_SETTINGS_NAME_PREFIX = "\$\$plugged.setting."

        override val compositeIndices: List<List<KProperty1<XdPluggedAttributeDeclaration, *>>>
            get() = listOf(listOf(XdPluggedAttributeDeclarationCompanionCompositeIndicesClosure,
                    XdPluggedAttributeDeclarationCompanionCompositeIndicesClosure2,
                    XdPluggedAttributeDeclarationCompanionCompositeIndicesClosure3)) as List<List<KProperty1<XdPluggedAttributeDeclaration, *>>>

        /**
         * Creates a new declaration without checking for an existing one with the same plugin,
         * entity type and name; findOrNew does that check.
         */
        fun new(name: String,
                type: XdPluggedAttributeType<out Any, XdPluggedAttribute<out Any>>,
                plugin: XdPlugin,
                entityType: String,
                scope: XdAttributeScope?): XdPluggedAttributeDeclaration =
                new(XdPluggedAttributeDeclarationCompanionNewClosure(plugin, entityType, name, type, scope))

        /**
         * Throws the localized exception from find when the plugin declares no attribute with this
         * name for the entity's type or its ancestors.
         */
        @Suppress("UNCHECKED_CAST")
        fun setValue(plugin: XdPlugin, entity: Entity, name: String, value: Any?) = find(plugin, entity, name).setValue(entity, value)

        fun getValue(plugin: XdPlugin, entity: Entity, name: String) = find(plugin, entity, name).getValue(entity)

        private fun find(plugin: XdPlugin, entity: Entity, name: String) = find(plugin, entity.type, name)

        /**
         * When several declarations match, for example on a type and on its ancestor, the query's
         * first one is returned.
         */
        fun find(plugin: XdPlugin, entityType: String, name: String) =
                findQuery(plugin, entityType, name).firstOrNull()
                        ?: throw createException("XdPluggedAttributeDeclaration.App_{0}_does_not_declare_attribute_{1}_for_entity_type_{2}", plugin.name, name, entityType)

        /**
         * Searches only this configuration's plugin and entity type and does not follow
         * parentConfiguration.
         */
        fun find(configuration: XdAbstractPluginConfiguration): Sequence<XdPluggedAttributeDeclaration> =
                allAttributeDeclarationsQuery(configuration.plugin, configuration.entity.type).asSequence()

        /**
         * Returns this configuration's declarations and then its parents' declarations, nearest
         * first, with no deduplication, so a name declared at two levels appears twice.
         */
        fun findAllForConfiguration(configuration: XdAbstractPluginConfiguration): Sequence<XdPluggedAttributeDeclaration> {
            val sequence = allAttributeDeclarationsQuery(configuration.plugin, configuration.entity.type).asSequence()
            return sequence + (configuration.parentConfiguration?.run { findAllForConfiguration(this) }
                    ?: emptySequence())
        }

        /**
         * A match in the nearer configuration wins: if both the child and its parent declare
         * "limit", the child's declaration is returned and the parent is never queried.
         */
        fun firstOrNullForConfiguration(configuration: XdAbstractPluginConfiguration, name: String): XdPluggedAttributeDeclaration? {
            val result = findQuery(configuration.plugin, configuration.entity.type, name).firstOrNull()
            if (result == null) {
                // Returns null when no configuration up to the root of the chain declares the
                // name.
                return configuration.parentConfiguration?.let { firstOrNullForConfiguration(it, name) }
            }
            return result
        }

        fun firstForConfiguration(configuration: XdAbstractPluginConfiguration, name: String): XdPluggedAttributeDeclaration {
            return firstOrNullForConfiguration(configuration, name)
                    ?: throw createException("XdPluggedAttributeDeclaration.App_{0}_does_not_declare_setting_{1}", configuration.plugin.name, name)
        }

        /**
         * Reuses the declaration matched by findQuery, which can be one declared on an ancestor
         * type, and creates one only when none matches.
         */
        fun findOrNew(plugin: XdPlugin,
                      entityType: String,
                      name: String,
                      type: XdPluggedAttributeType<out Any, XdPluggedAttribute<out Any>>): XdPluggedAttributeDeclaration =
                findOrNew(findQuery(plugin, entityType, name), XdPluggedAttributeDeclarationCompanionFindOrNewClosure(type, plugin, name, entityType))

        /**
         * For a type B whose hierarchy node has parent A, the filter gets {B, A}. If XdModel has
         * no node for the name, only that name itself is used.
         */
        fun allAttributeDeclarationsQuery(plugin: XdPlugin, entityType: String) =
                XdPluggedAttributeDeclaration.filter(XdPluggedAttributeDeclarationCompanionAllAttributeDeclarationsQueryClosure(plugin, XdModel.get(entityType)?.allParentTypes() ?: setOf(entityType)))

        private fun findQuery(plugin: XdPlugin, entityType: String, name: String) =
                allAttributeDeclarationsQuery(plugin, entityType).filter(XdPluggedAttributeDeclarationCompanionFindQueryClosure(name))

        // Collects the entity type of this node and of all its ancestors.
        private fun XdHierarchyNode.allParentTypes(types: MutableSet<String> = LinkedHashSet()): Set<String> {
            // LinkedHashSet keeps insertion order, so the set runs from this node up to the root;
            // the recursion stops at the node whose parentNode is null.
            types.add(entityType.entityType)
            return parentNode?.allParentTypes(types) ?: types
        }

        /**
         * Wraps the id and parameters in a LocalizationObject so the message is resolved by
         * localization, with an optional underlying cause.
         */
        private fun createException(cause: Exception? = null, localizationObjectId: String, vararg params: Any): LocalizedLogicException =
                LocalizedLogicException(LocalizationObject(localizationObjectId, *params), cause)

        fun createException(localizationObjectId: String, vararg params: Any): LocalizedLogicException =
                createException(null, localizationObjectId, *params)
    }

    @ApiProperty(access = [ApiPropertyAccess(scope = ApiScope.WORKFLOW)])
    var name by xdRequiredStringProp()
    @ApiProperty(access = [ApiPropertyAccess(scope = ApiScope.WORKFLOW)])
    var extendedEntityType by xdRequiredStringProp()
    @ApiProperty(access = [ApiPropertyAccess(scope = ApiScope.WORKFLOW)])
    var description by xdStringProp()

    /**
     * Parent link, so the declaration belongs to the plugin's child collection that is reached
     * through the given property.
     */
    var plugin by xdParent<XdPluggedAttributeDeclaration, XdPlugin>(XdPluggedAttributeDeclarationPluginClosure2 as KProperty1<XdPlugin, XdMutableQuery<XdPluggedAttributeDeclaration>>)
    var attributeType by xdLink1(XdPluggedAttributeType)
    var multi by xdBooleanProp()
    var scope by xdLink0_1(XdAttributeScope)
    var required by xdBooleanProp()
    var isEntityExtension by xdBooleanProp()

    @Suppress("UNCHECKED_CAST")
    fun getValue(entity: XdEntity): Any? = getValue(entity.entity)

    @Suppress("UNCHECKED_CAST")
    fun getValue(entity: Entity): Any? = attributeType.getValue(this, entity)

    fun setValue(entity: XdEntity, value: Any?) = setValue(entity.entity, value)

    @Suppress("UNCHECKED_CAST")
    fun setValue(entity: Entity, value: Any?) = attributeType.setValue(this, entity, if (value is Entity) value.toXd() else value)

    @get:ApiMethod(scopes = [])
    @get:ApiJsDocIgnore
    @get:ApiVisualIgnore
    val asYField: YField
        get() {
            // Cardinality follows the attribute type's multi flag: a multi type gives _0_N,
            // otherwise _0_1.
            val cardinality = if (attributeType.multi) YCardinality._0_N else YCardinality._0_1
            val yFieldNamePrefix =
                    if (isAppSetting) INTERNAL_SETTINGS_NAME_PREFIX else INTERNAL_NAME_PREFIX
            // For a plain attribute named "color", the field is INTERNAL_NAME_PREFIX followed by
            // "color", and the type reference uses the attribute type's value type name.
            return YField(yFieldNamePrefix + name, "WORKFLOW", YTypeReference(attributeType.valueTypeName, cardinality))
        }

    val isAppSetting: Boolean
        get() = XdAbstractPluginConfiguration.query((XdPluggedAttributeDeclarationIsAppSettingClosure as KProperty1<XdAbstractPluginConfiguration, XdPlugin?>) eq plugin).toSet().map { it.entity.type }.contains(extendedEntityType)

    fun deleteAllValues() {}

    fun onPluginInstalled() {}

    fun onPluginUninstalled() {}

    fun registerAssociations() {}

    fun unregisterAssociations() {}
}
