/*
 * Turns a scripting property name into a resolver for a plugin-declared attribute, or returns null
 * when the name is not a plugged one. The prefix is stripped from the name, and the declaration is
 * looked up for the package of the current scripting context. The attribute type then picks a
 * concrete value resolver built from the entity metadata. That resolver is wrapped so that reads
 * and writes go through the separate attribute entity the declaration describes.
 */
package jetbrains.youtrack.scripts.wrappers.impl

import jetbrains.exodus.query.metadata.ModelMetaData
import jetbrains.exodus.query.metadata.SimplePropertyMetaDataImpl
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.scripts.wrappers.PropertyValueResolver
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.model.AbstractScriptingContext
import jetbrains.youtrack.scripts.persistent.XdGlobalPluginConfiguration
import jetbrains.youtrack.scripts.persistent.XdPluggedAttributeBooleanType
import jetbrains.youtrack.scripts.persistent.XdPluggedAttributeDeclaration
import jetbrains.youtrack.scripts.persistent.XdPluggedAttributeSecretType
import jetbrains.youtrack.scripts.persistent.XdPluggedReferenceAttributeType
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder

class PluggedAttributePropertyResolverFactory {
    companion object {
        /**
         * Read from the holder on each access rather than cached in the companion.
         */
        val scriptingContext: AbstractScriptingContext
            get() = scriptingContextHolder.get()

        fun create(modelMetaData: ModelMetaData, iterableWrapperFactory: IterableWrapperFactory,
                   project: XdProject?, typeName: String, propertyName: String): PropertyValueResolver? {

            if (propertyName == "pluggedAttributeDeclarations") {
                return PluggedAttributeDeclarationsValueResolver(iterableWrapperFactory, project)
            }
            // Null tells the caller that this factory does not handle the name.
            if (!propertyName.startsWith("\$\$plugged.")) {
                return null
            }

            // Strips either prefix: "$$plugged.setting.foo" gives "foo" after the first call and
            // stays "foo" after the second, since substringAfter returns the whole string when the
            // delimiter is missing; "$$plugged.bar" passes through the first call unchanged and
            // becomes "bar".
            val realPropertyName = propertyName.substringAfter("\$\$plugged.setting.").substringAfter("\$\$plugged.")
            val isAppSetting = propertyName.startsWith("\$\$plugged.setting.")

            val plugin = scriptingContext.relatedPackage

            // App settings are declared on the global configuration type, so typeName is ignored
            // for them.
            val declaration = if (isAppSetting)
                XdPluggedAttributeDeclaration.find(plugin, XdGlobalPluginConfiguration.entityType, realPropertyName)
            else
                XdPluggedAttributeDeclaration.find(plugin, typeName, realPropertyName)

            val attributeType = declaration.attributeType

            val entityType = attributeType.attributeDnqType.entityType
            val me = modelMetaData.getEntityMetaData(entityType)!!

            // Order matters: the boolean check comes before isPrimitive, and the secret and
            // reference checks only apply to types that are not primitive.
            val pvr = when {
                attributeType is XdPluggedAttributeBooleanType -> BooleanPluggedAttributePropertyValueResolver(iterableWrapperFactory, declaration, me.getPropertyMetaData(attributeType.dbName) as SimplePropertyMetaDataImpl)
                attributeType.isPrimitive -> SimplePluggedAttributePropertyValueResolver(iterableWrapperFactory, declaration, me.getPropertyMetaData(attributeType.dbName) as SimplePropertyMetaDataImpl)
                attributeType is XdPluggedAttributeSecretType -> SecretPluggedAttributePropertyValueResolver(iterableWrapperFactory, declaration, me.getPropertyMetaData(attributeType.dbName) as SimplePropertyMetaDataImpl)
                attributeType is XdPluggedReferenceAttributeType<*, *> -> ReferencePluggedAttributePropertyValueResolver(iterableWrapperFactory, project, declaration, attributeType, me.getAssociationEndMetaData(attributeType.dbName)!!)
                else -> throw RuntimeException("$attributeType is not supported. Time to add it")
            } as PropertyValueResolver

            return PluggedAttributePropertyResolverWrapper(pvr, declaration, propertyName)
        }
    }
}
