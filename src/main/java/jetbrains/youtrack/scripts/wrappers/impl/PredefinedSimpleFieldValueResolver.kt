/*
 * Reads and writes one simple entity property for scripts, choosing between a plain property and a
 * text blob by the metadata's property type. get, getOldValue and set first look up a YField for
 * the entity's type through getOptionalYField and throw when none is found; isAccessible returns
 * false in that case instead. Writes are refused for read-only fields and accept only Comparable
 * values or null. Subclasses change only how the field is found.
 */
package jetbrains.youtrack.scripts.wrappers.impl

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.PropertyType
import jetbrains.exodus.query.metadata.SimplePropertyMetaDataImpl
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.scripts.meta.YField
import jetbrains.youtrack.scripts.ydata.customFieldsAccessControl
import jetbrains.youtrack.scripts.persistent.operationMode

/**
 * The parent receives the metadata's primitive type name in lower case; metadata without one fails
 * at construction through the !! operator.
 */
open class PredefinedSimpleFieldValueResolver(
    iterableWrapperFactory: IterableWrapperFactory?,
    private val propertyMetaData: SimplePropertyMetaDataImpl,
    dbName: String,
    apiName: String
) : SimplePropertyValueResolver(iterableWrapperFactory, apiName, dbName, propertyMetaData.primitiveTypeName!!.lowercase()) {
    /**
     * run makes the field lookup happen, so an inaccessible field throws even though the YField
     * itself is not used; PRIMITIVE reads the property, TEXT reads the blob as a string, and any
     * other type throws.
     */
    override fun get(entity: Entity): Any? = getYField(entity.type).run {
        when (propertyMetaData.type) {
            PropertyType.PRIMITIVE -> entity.getProperty(dbName)
            PropertyType.TEXT -> PrimitiveAssociationSemantics.getBlobAsString(entity, dbName)
            else -> throw IllegalArgumentException(unsupportedPropertyMsg())
        }
    }

    /**
     * Primitive old values come from the parent's change tracking; text old values are read from
     * the transaction snapshot.
     */
    override fun getOldValue(entity: TransientEntity) = getYField(entity.type).run {
        when (propertyMetaData.type) {
            PropertyType.PRIMITIVE -> super.getOldValue(entity)
            PropertyType.TEXT -> getBlobOldValue(entity)
            else -> throw IllegalArgumentException(unsupportedPropertyMsg())
        }
    }

    /**
     * Unlike get, this does no field lookup, so presence is reported even for types with no
     * accessible field; any type other than TEXT is read as a plain property.
     */
    override fun has(entity: Entity) = if (propertyMetaData.type == PropertyType.TEXT) {
        PrimitiveAssociationSemantics.getBlobAsString(entity, dbName) != null
    } else {
        entity.getProperty(dbName) != null
    }

    /**
     * A missing field falls through to false; reads are allowed whenever the field exists, writes
     * only when it is not read-only.
     */
    override fun isAccessible(entity: Entity, user: Entity?, write: Boolean) = entity.type.let {
        getOptionalYField(it)?.run {
            !write || !isReadOnly
        }
    } ?: false

    override fun set(entity: Entity, value: Any?) {
        entity.type.let {
            getYField(it).run {
                if (isReadOnly) {
                    throw UnsupportedOperationException(
                        localizer.localizedMsg(
                            "PredefinedSimpleFieldValueResolver.Field_{0}_of_type_{1}_is_readonly",
                            arrayOf(propertyName, it)
                        )
                    )
                }
                // Wrapped script values are unwrapped before the type check; null passes and
                // clears the stored value.
                val unwrappedValue = unwrap(value)
                if (unwrappedValue !is Comparable<*> && unwrappedValue != null) {
                    throw IllegalArgumentException(
                        localizer.localizedMsg(
                            "PredefinedSimpleFieldValueResolver.Value_should_be_of_type_Comparable",
                            emptyArray<Any>()
                        )
                    )
                }
                when (propertyMetaData.type) {
                    PropertyType.PRIMITIVE -> PrimitiveAssociationSemantics.set(entity, dbName, unwrappedValue as Comparable<*>?)
                    // For TEXT the value must be a String or null, because it is cast to String
                    // before being stored as a blob.
                    PropertyType.TEXT -> PrimitiveAssociationSemantics.setBlobWithFixedNewlines(entity, dbName, unwrappedValue as String?)
                    else -> throw IllegalArgumentException(
                        localizer.localizedMsg(
                            "PredefinedSimpleFieldValueResolver.Fields_of_type_{0}_not_supported",
                            arrayOf(propertyMetaData.type)
                        )
                    )
                }
            }
        }
    }

    private fun getYField(it: String) = getOptionalYField(it)
        ?: throw UnsupportedOperationException(
            localizer.localizedMsg(
                "PredefinedSimpleFieldValueResolver.Field_{0}_of_type_{1}_is_not_accessible",
                arrayOf(propertyName, it)
            )
        )

    /**
     * Finds the class for the type in the current control domain, then the field named
     * propertyName, and returns null if either is absent.
     */
    protected open fun getOptionalYField(typeName: String): YField? {
        return customFieldsAccessControl.getYClazz(typeName, operationMode.currentControlDomain)
            ?.findField(propertyName)
    }

    private fun unsupportedPropertyMsg() = localizer.localizedMsg(
        "PredefinedSimpleFieldValueResolver.Fields_of_type_{0}{1}",
        arrayOf(PropertyType.BLOB, propertyMetaData.type)
    )
}
