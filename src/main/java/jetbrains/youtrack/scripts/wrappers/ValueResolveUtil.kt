/*
 * Builds the resolvers that script wrappers use to read and convert values. Type references are
 * dispatched by kind: class, primitive or JSON object. Property lookups try a fixed chain of
 * sources and return the first hit: plugged attributes, registered specific factories, issue
 * custom fields and issue links, link types, then plain properties and associations from model
 * metadata. Spring injects the metadata, access control and operation mode, and passes in two
 * resolver lists that the setters turn into lookup maps. Project custom fields found during lookup
 * are kept in a per-context cache that may be absent.
 */
package jetbrains.youtrack.scripts.wrappers

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType
import jetbrains.charisma.persistent.gapContextLazyNullable
import jetbrains.exodus.query.metadata.AssociationEndMetaData
import jetbrains.exodus.query.metadata.ModelMetaData
import jetbrains.exodus.query.metadata.SimplePropertyMetaDataImpl
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.scripts.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.scripts.wrappers.SpecificPropertyValueResolverFactory
import jetbrains.youtrack.api.scripts.wrappers.TypedValueResolver
import jetbrains.youtrack.api.scripts.wrappers.ValueResolver
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.scripts.meta.YClazz
import jetbrains.youtrack.scripts.meta.YJsonObject
import jetbrains.youtrack.scripts.meta.YPrimitiveType
import jetbrains.youtrack.scripts.meta.YTypeReference
import jetbrains.youtrack.scripts.restricted.OperationMode
import jetbrains.youtrack.scripts.wrappers.impl.CustomReferenceFieldValueResolver
import jetbrains.youtrack.scripts.wrappers.impl.CustomSimpleFieldValueResolver
import jetbrains.youtrack.scripts.wrappers.impl.JsonObjectValueResolver
import jetbrains.youtrack.scripts.wrappers.impl.PluggedAttributePropertyResolverFactory
import jetbrains.youtrack.scripts.wrappers.impl.PredefinedSimpleFieldValueResolver
import jetbrains.youtrack.scripts.wrappers.impl.SimpleValueResolver
import jetbrains.youtrack.scripts.wrappers.impl.ValueResolverImpl
import jetbrains.youtrack.scripts.ydata.CustomFieldsAccessControl
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.or
import kotlinx.dnq.query.query
import mu.KLogging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component("valueResolveUtil")
@LocalScoped
class ValueResolveUtil {
    @Autowired
    lateinit var modelMetaData: ModelMetaData

    @Autowired
    lateinit var customFieldAccessControl: CustomFieldsAccessControl

    @Autowired
    lateinit var operationMode: OperationMode

    /**
     * Keyed by each resolver's typeName. Because associateBy keeps the last entry, a later
     * resolver with the same type name replaces an earlier one.
     */
    private lateinit var enumReferenceResolvers: Map<String, EnumReferenceResolver<*>>
    /**
     * Keyed by the combined type-and-property string from getSpecificPropertyValueResolverKey. As
     * with the enum map, the last factory registered for a pair wins.
     */
    private lateinit var specificPropertyValueResolverFactories: Map<String, SpecificPropertyValueResolverFactory>

    /**
     * Can be null. In that case findProjectCustomField skips caching and queries the database on
     * every call.
     */
    private val customFieldsCache: CustomFieldsResolveCache? by gapContextLazyNullable { CustomFieldsResolveCache() }

    /**
     * Cardinality matters only for YClazz types, where it picks single or multiple entity values.
     * Any type kind other than the three handled here throws IllegalArgumentException with a
     * localized message.
     */
    fun getTypedValueResolver(iterableWrapperFactory: IterableWrapperFactory?, typeReference: YTypeReference): TypedValueResolver {
        return when (val type = typeReference.type) {
            is YClazz -> {
                getEntityValueResolver(iterableWrapperFactory, type.name, typeReference.cardinality.isMultiple)
            }
            is YPrimitiveType -> {
                SimpleValueResolver(iterableWrapperFactory, YPrimitiveType.getPrimitiveTypeName(type.name))
            }
            is YJsonObject -> {
                JsonObjectValueResolver(iterableWrapperFactory)
            }
            else -> {
                throw IllegalArgumentException(localizer.localizedMsg("ValueResolveUtil.Can_t_find_java_class_for_type_{0}", type.name))
            }
        }
    }

    /**
     * Same as the project variant, with no project.
     */
    fun getEntityValueResolver(iterableWrapperFactory: IterableWrapperFactory?, typeName: String, isMultiple: Boolean): EntityValueResolver {
        return getProjectEntityValueResolver(iterableWrapperFactory, null, typeName, isMultiple)
    }

    fun getProjectEntityValueResolver(iterableWrapperFactory: IterableWrapperFactory?, project: XdProject?, typeName: String, isMultiple: Boolean): EntityValueResolver {
        // If no enum resolver is registered for typeName, the map lookup passes null.
        return EntityValueResolver(iterableWrapperFactory, project, typeName, isMultiple, enumReferenceResolvers[typeName])
    }

    fun getValueResolver(iterableWrapperFactory: IterableWrapperFactory?): ValueResolver {
        return ValueResolverImpl(iterableWrapperFactory)
    }

    /**
     * Sources are tried in a fixed order and the first match is returned, so an earlier source
     * hides a later one with the same name. Returns null, and logs an error, when the entity type
     * has no metadata. Also returns null when no source matches the property.
     */
    fun getPropertyValueResolver(iterableWrapperFactory: IterableWrapperFactory, project: XdProject?, entityType: String, propertyName: String): PropertyValueResolver? {

        val entityMetaData = modelMetaData.getEntityMetaData(entityType)
        if (entityMetaData == null) {
            logger.error { "Can't find entity metadata for type $entityType" }
            return null
        }
        // Plugged attributes are checked first, so they override every other kind of resolver for
        // the same property.
        val pluggedResolver = PluggedAttributePropertyResolverFactory.create(modelMetaData, iterableWrapperFactory, project, entityType, propertyName)
        if (pluggedResolver != null) {
            return pluggedResolver
        }
        // A factory registered for ("Issue", "State") is found under the key "Issue\nState".
        specificPropertyValueResolverFactories[getSpecificPropertyValueResolverKey(entityType, propertyName)]?.let {
            return it.create(iterableWrapperFactory, project, entityMetaData, propertyName)
        }

        if (entityType == XdIssue.entityType) {
            var projectCustomField: XdProjectCustomField? = null
            // Custom fields are looked up only when a project is given. Without one, issue
            // properties fall through to the link lookup below.
            if (project != null) {

                projectCustomField = findProjectCustomField(project, propertyName)

                val customFieldPrototype = projectCustomField?.prototype
                if (customFieldPrototype != null) {
                    // Simple-typed fields are resolved directly from the prototype. Other field
                    // types need an association on the entity whose name is the prototype id; if
                    // no such association exists, the lookup moves on to links.
                    if (customFieldPrototype.type is SimpleCustomFieldType) {
                        return CustomSimpleFieldValueResolver(iterableWrapperFactory, customFieldPrototype)
                    }
                    val associationEndMetaData = entityMetaData.getAssociationEndMetaData(customFieldPrototype.id)
                    if (associationEndMetaData != null) {
                        // projectCustomField cannot be null here because the prototype was read
                        // from it.
                        return CustomReferenceFieldValueResolver(iterableWrapperFactory, associationEndMetaData, project, projectCustomField!!, customFieldPrototype, getEnumReferenceResolver(associationEndMetaData))
                    }
                }

            }
            // This runs even when project is null, and when a custom field existed but matched
            // neither branch above.
            findLinkProperty(iterableWrapperFactory, project, propertyName)?.let { return it }
        }
        if (entityType == XdIssueLinkPrototype.entityType) {
            findLinkTypeResolver(iterableWrapperFactory, project, propertyName)?.let { return it }
        }

        val dbFieldName: String
        // The script-visible field name can map to a different database name through the YClazz
        // for the current control domain. If the class or the field is not found, the property
        // name itself is used.
        dbFieldName = customFieldAccessControl.getYClazz(entityType, operationMode.currentControlDomain)?.findField(propertyName)?.dbName
                ?: propertyName
        val predefinedField = entityMetaData.getPropertyMetaData(dbFieldName)
        // A simple property takes precedence over an association with the same database name.
        if (predefinedField is SimplePropertyMetaDataImpl) {
            return PredefinedSimpleFieldValueResolver(iterableWrapperFactory, predefinedField, dbFieldName, propertyName)
        }
        val associationEndMetaData = entityMetaData.getAssociationEndMetaData(dbFieldName)
        if (associationEndMetaData != null) {
            // Unlike custom reference fields, this resolver gets no project.
            return ReferencePropertyValueResolver(iterableWrapperFactory, null, associationEndMetaData, getEnumReferenceResolver(associationEndMetaData))
        }
        return null
    }

    fun getEnumReferenceResolver(associationEndMetaData: AssociationEndMetaData): EnumReferenceResolver<*>? {
        // The enum resolver is chosen by the type on the far side of the association, not by the
        // owning entity.
        return enumReferenceResolvers[associationEndMetaData.oppositeEntityMetaData.type]
    }

    fun findLinkProperty(iterableWrapperFactory: IterableWrapperFactory?, project: XdProject?, propertyName: String): PropertyValueResolver? {
        // A match on the link name or its outward name (sourceToTarget) resolves in the forward
        // direction, signalled by true. If several prototypes match, the first one the query
        // returns is used.
        val linkPrototype = XdIssueLinkPrototype.query((XdIssueLinkPrototype::name eq propertyName) or (XdIssueLinkPrototype::sourceToTarget eq propertyName))
                .firstOrNull()
        if (linkPrototype != null) {
            return IssueLinkValueResolver(iterableWrapperFactory, project, propertyName, linkPrototype, true, enumReferenceResolvers[XdIssue.entityType])
        }
        // Otherwise look for a directed link whose inward name matches
        val inversePrototype = XdIssueLinkPrototype.query((XdIssueLinkPrototype::directed eq true) and ((XdIssueLinkPrototype::localizedTargetToSource eq propertyName) or (XdIssueLinkPrototype::targetToSource eq propertyName)))
                .firstOrNull()
        if (inversePrototype != null) {
            // false marks the inward direction of the directed link.
            return IssueLinkValueResolver(iterableWrapperFactory, project, propertyName, inversePrototype, false, enumReferenceResolvers[XdIssue.entityType])
        }
        return null
    }

    /**
     * Matches either the internal name or the localized name. Both directions share one
     * LinkTypeValueResolver.
     */
    fun findLinkTypeResolver(iterableWrapperFactory: IterableWrapperFactory?, project: XdProject?, linkName: String): PropertyValueResolver? {
        val prototype = XdIssueLinkPrototype.query((XdIssueLinkPrototype::name eq linkName) or (XdIssueLinkPrototype::localizedName eq linkName))
                .firstOrNull()
        if (prototype != null) {
            return LinkTypeValueResolver(iterableWrapperFactory, project, prototype, enumReferenceResolvers[XdIssue.entityType])
        }
        return null
    }

    @Autowired
    fun setEnumReferenceResolvers(enumReferenceResolvers: List<EnumReferenceResolver<*>>) {
        this.enumReferenceResolvers = enumReferenceResolvers.associateBy { it.typeName }
    }

    @Autowired
    fun setSpecificPropertyValueResolver(resolvers: List<SpecificPropertyValueResolverFactory>) {
        this.specificPropertyValueResolverFactories = resolvers.associateBy { getSpecificPropertyValueResolverKey(it.typeName, it.propertyName) }
    }

    /**
     * Checks the context cache first. Next it looks for a project field with this name, and then
     * for a prototype whose id equals the name, attached to the project. Only non-null results are
     * cached, so a missing field is queried again on every call.
     */
    fun findProjectCustomField(project: XdProject, fieldName: String): XdProjectCustomField? {
        val cache = customFieldsCache
        val fromCache = cache?.getProjectCustomField(project, fieldName)
        if (fromCache != null) {
            return fromCache
        }
        val field = XdProjectCustomField.findProjectCustomField(fieldName, project)
                ?: XdCustomFieldPrototype.findPrototypeById(fieldName)?.getProjectCustomField(project)
        field?.let { cache?.setProjectCustomField(project, fieldName, it) }
        return field
    }

    companion object : KLogging() {
        /**
         * Joins the two names with a newline, so ("Issue", "State") becomes "Issue\nState".
         * Different pairs stay distinct as long as neither name itself contains a newline.
         */
        private fun getSpecificPropertyValueResolverKey(typeName: String, propertyName: String): String {
            return "$typeName\n$propertyName"
        }
    }
}
