/*
 * Finds entities of a named model type whose extension properties match the given values,
 * resolving each property's declaration within the current scripting context's package. search
 * builds one query per name/value pair with getFindByPluggedAttributeQuery and intersects them, so
 * every pair must match. Each query selects attribute entities linked to the declaration with an
 * equal value, then maps them to their containers and from the containers to the owning target
 * entities. A null value takes a separate path that subtracts owners having any attribute for that
 * declaration from all entities of the type.
 */
package jetbrains.youtrack.scripts.service

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.And
import jetbrains.exodus.query.LinkEqual
import jetbrains.exodus.query.NodeBase
import jetbrains.exodus.query.PropertyEqual
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.scripts.persistent.XdPluggedAttribute
import jetbrains.youtrack.scripts.persistent.XdPluggedAttributeDeclaration
import jetbrains.youtrack.scripts.persistent.XdPluggedDataContainer
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.mapDistinct
import org.springframework.stereotype.Service

@Service("extensionPropertiesSearchService")
class ExtensionPropertiesSearchService {

    /**
     * Throws IllegalArgumentException for an unknown type name or an empty map; the empty check
     * must precede reduce, which throws on an empty list. For example, {a: 1, b: null} returns
     * entities whose a equals 1 and that have no b attribute at all.
     */
    fun search(entityType: String, query: Map<String, Any?>): XdQuery<XdEntity> {
        val targetXdEntityType = XdModel.get(entityType)?.entityType ?: throw IllegalArgumentException("Unknown entity type $entityType")
        if (query.isEmpty()) throw IllegalArgumentException("Entity extension properties query cannot be empty")
        return query.map { (pluggedAttributeName, pluggedAttributeValue) ->
            getFindByPluggedAttributeQuery(targetXdEntityType, pluggedAttributeName, pluggedAttributeValue)
        }.reduce { query1, query2 -> query1.intersect(query2) }
    }

    /**
     * The declaration is looked up by the related package of the current scripting context, so the
     * same property name can resolve differently per context. Multi and secret declarations are
     * rejected before any query is built.
     */
    private fun getFindByPluggedAttributeQuery(targetEntityType: XdEntityType<*>, pluggedAttributeName: String, pluggedAttributeValue: Any?): XdQuery<XdEntity> {
        val contextPlugin = scriptingContextHolder.get().relatedPackage
        val declaration = XdPluggedAttributeDeclaration.find(contextPlugin, targetEntityType.entityType, pluggedAttributeName)
        val attributeEntityType = declaration.attributeType.attributeDnqType.entityType
        if (declaration.multi) {
            throw IllegalArgumentException("Multi extension properties are not supported in the find query yet")
        }
        if (declaration.attributeType.valueTypeName == "secret") {
            throw IllegalArgumentException("Secret extension properties are not allowed in the find query")
        }
        if (pluggedAttributeValue == null) {
            return findAllWithNullPropertyValue(attributeEntityType, declaration, targetEntityType);
        }
        // An Entity value matches through a link named by the attribute type's dbName. Any other
        // value is converted by the attribute type and compared with the attribute's value
        // property. If the converted value is not Comparable, the cast throws ClassCastException.
        val searchNode: NodeBase = when (pluggedAttributeValue) {
            is Entity -> LinkEqual(
                declaration.attributeType.dbName,
                pluggedAttributeValue
            )
            else -> {
                val primitiveValue: Comparable<*> =
                    declaration.attributeType.convertValue(pluggedAttributeValue, declaration) as Comparable<*>
                PropertyEqual("value", primitiveValue)
            }
        }
        val attributeQuery = And(LinkEqual("declaration", declaration.entity), searchNode)
        // The first mapDistinct moves from each matching attribute to its container, and the
        // second follows the container's backward link to the target entity. Distinct mapping
        // keeps each owner once even when it has several matching attributes.
        return transientEntityStore
            .queryEngine.query(attributeEntityType, attributeQuery)
            .asQuery(declaration.attributeType.attributeDnqType)
            .mapDistinct(XdPluggedAttribute<*>::container)
            .mapDistinct(XdPluggedDataContainer.getBackwardLinkName(targetEntityType), targetEntityType)
    }

    // Entities without a value are all entities minus those having an attribute for this declaration
    private fun findAllWithNullPropertyValue(
        attributeEntityType: String,
        declaration: XdPluggedAttributeDeclaration,
        targetEntityType: XdEntityType<*>
    ): XdQuery<XdEntity> {
        val attributeQuery = LinkEqual("declaration", declaration.entity)
        val entitiesWithNotNullPluggableAttr = transientEntityStore
            .queryEngine.query(attributeEntityType, attributeQuery)
            .asQuery(declaration.attributeType.attributeDnqType)
            .mapDistinct(XdPluggedAttribute<*>::container)
            .mapDistinct(XdPluggedDataContainer.getBackwardLinkName(targetEntityType), targetEntityType)
        return targetEntityType.all().exclude(entitiesWithNotNullPluggableAttr);
    }

}
