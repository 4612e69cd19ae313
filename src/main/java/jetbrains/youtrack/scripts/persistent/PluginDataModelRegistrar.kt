/*
 * After backup and text index startup, this extends the persistent model so plugin data can attach
 * to existing entity types. For each YClazz from getYTypes that XdModel knows, it finds the root
 * of that type's hierarchy and links the root both ways with the plugged data container. It then
 * adds directed links from single and multi reference attributes to that root. Each association is
 * added only when missing, so running it again leaves the model unchanged.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.query.metadata.AssociationEndCardinality
import jetbrains.exodus.query.metadata.AssociationType
import jetbrains.exodus.query.metadata.ModelMetaDataImpl
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.api.application.OnApplicationState
import jetbrains.youtrack.core.persistent.persistentEntityStore
import jetbrains.youtrack.scripts.access.AccessControlDomain
import jetbrains.youtrack.scripts.meta.YClazz
import jetbrains.youtrack.scripts.ydata.customFieldsAccessControl
import kotlinx.dnq.XdModel
import kotlinx.dnq.creator.findOrNew
import kotlinx.dnq.util.XdHierarchyNode
import mu.KLogging
import org.springframework.stereotype.Component

@Component(value = "PluginDataModelRegistrar")
class PluginDataModelRegistrar : AppLifecycleListener {
    companion object : KLogging()

    @OnApplicationState(ApplicationState.BACKUP_AND_TEXT_INDEX_INITIALIZED)
    fun changed() {
        /**
         * Only YClazz instances are handled. Classes without an XdModel entry are skipped
         * silently.
         */
        customFieldsAccessControl.getYTypes(AccessControlDomain.IMPORT, false)
                .filterIsInstance<YClazz>()
                .forEach { yClazz -> XdModel.get(yClazz.name)?.let {
                    registerAssociation(yClazz, it)
                }}

    }

    /**
     * Follows parentNode up to the node with no parent. For example, if C's parent is B and B's
     * parent is A, the result is A. A node with no parent returns itself.
     */
    private fun XdHierarchyNode.rootAncestor(): XdHierarchyNode =
            parentNode?.rootAncestor() ?: this

    private fun registerAssociation(yClazz: YClazz, xdHierarchyNode: XdHierarchyNode) {
        val rootAncestor = xdHierarchyNode.rootAncestor()
        val rootAncestorTypeName = rootAncestor.entityType.entityType
        logger.debug { "Registering links for ${yClazz.name}, root ancestor $rootAncestorTypeName" }
        // The forward link name is fixed for every root type. The backward name is derived by the
        // container from the root's entity type.
        val linkToPluggedDataName = "pluggedDataContainers"
        val linkToEntityName = XdPluggedDataContainer.getBackwardLinkName(rootAncestor.entityType)
        val model = DnqUtils.getModelMetaData() as ModelMetaDataImpl

        // link between the root ancestor and the plugged data container, in both directions
        if (!model.hasAssociation(rootAncestorTypeName, XdPluggedDataContainer.entityType, linkToPluggedDataName)) {
            // The root side holds zero to many containers. The container side refers back to at
            // most one root entity.
            model.addAssociation(rootAncestorTypeName, XdPluggedDataContainer.entityType,
                    AssociationType.Undirected,
                    linkToPluggedDataName, AssociationEndCardinality._0_n, true, false, false,
                    true,
                    linkToEntityName, AssociationEndCardinality._0_1, false, false, false,
                    false)
            logger.debug { "Registered link $rootAncestorTypeName <-> PluggedData" }
        }

        // make sure the store has ids for both link names
        val pes = persistentEntityStore
        // The current transaction is taken and checked here, so registration has to run inside an
        // open transaction on the store.
        val transaction = pes.andCheckCurrentTransaction
        pes.getLinkId(transaction, linkToPluggedDataName, true)
        pes.getLinkId(transaction, linkToEntityName, true)

        // for single references
        val type = XdPluggedSingleReferenceAttributeType.findOrNew {
            referredEntityType = yClazz.name
        }
        if (!model.hasAssociation(XdPluggedSingleReferenceAttribute.entityType, rootAncestorTypeName,
                        type.dbName)) {
            // This is a directed link with at most one target: a single reference attribute points
            // to one entity of the root type.
            model.addAssociation(XdPluggedSingleReferenceAttribute.entityType, rootAncestorTypeName,
                    AssociationType.Directed,
                    type.dbName, AssociationEndCardinality._0_1, false, false,
                    true, false, null,
                    null, false, false, false, false)
            logger.debug { "Registered link PluggedSingleReferenceAttribute -> $rootAncestorTypeName" }
        }

        // for multi-valued references
        val type2 = XdPluggedMultiReferenceAttributeType.findOrNew {
            referredEntityType = yClazz.name
        }
        if (!model.hasAssociation(XdPluggedMultiReferenceAttribute.entityType, rootAncestorTypeName,
                        type2.dbName)) {
            // This has the same shape as the single reference link, but with zero to many targets.
            model.addAssociation(XdPluggedMultiReferenceAttribute.entityType, rootAncestorTypeName,
                    AssociationType.Directed,
                    type2.dbName, AssociationEndCardinality._0_n, false, false,
                    false, true, null,
                    null, false, false, false, false)
            logger.debug { "Registered link PluggedMultiReferenceAttribute -> $rootAncestorTypeName" }
        }
        // make sure the store has an id for the multi-valued reference link
        pes.getLinkId(transaction, type2.dbName, true)
    }

}
