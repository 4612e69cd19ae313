/*
 * Keeps per-plugin data attached to any entity: each container links to one plugin, owns
 * attributes and external references, and is tied to its owner by a forward link named by
 * ASSOCIATION_ID on the owner plus a backward link on the container whose name includes the
 * owner's entity type. Lookups walk the owner's forward links and filter by plugin, and findOrNew
 * creates and binds a container when none matches. merge moves containers between two owners: a
 * container whose plugin is absent in the target is reattached, and otherwise its contents are
 * merged into the target's container; the source's links are then removed.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.persistent.asQuery
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.creator.findOrNew
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdLink1
import mu.KLogger
import mu.NamedKLogging

class XdPluggedDataContainer(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdPluggedDataContainer>("PluggedData", TransientStoreContainer) {
        const val ASSOCIATION_ID = "pluggedDataContainers"
        private const val ASSOCIATION_ID_BACKWARD = ASSOCIATION_ID + "Backward"

        val logger: KLogger = NamedKLogging(javaClass.canonicalName).logger

        /**
         * Both name builders must give the same name for the same type; for an entity of type
         * Issue the name is pluggedDataContainersBackward_Issue, so one container can keep one
         * backward link per owner type.
         */
        fun getBackwardLinkName(xdEntityType: XdEntityType<*>) = "${ASSOCIATION_ID_BACKWARD}_${xdEntityType.entityType}"

        fun getBackwardLinkNameByEntity(entity: Entity) = "${ASSOCIATION_ID_BACKWARD}_${entity.type}"

        fun findAllContainers(entity: XdEntity) = findAllContainers(entity.entity)

        fun findAllContainers(entity: Entity): XdQuery<XdPluggedDataContainer> {
            return entity.getLinks(ASSOCIATION_ID).asQuery(XdPluggedDataContainer)
        }

        /**
         * Filters the owner's containers by plugin; if an owner had two containers for one plugin,
         * find would return only the first.
         */
        private fun containerQuery(entity: Entity, plugin: XdPlugin): XdQuery<XdPluggedDataContainer> {
            return findAllContainers(entity)
                .filter { container -> container.plugin.eq(plugin) }
        }

        fun find(entity: Entity, plugin: XdPlugin): XdPluggedDataContainer? {
            return containerQuery(entity, plugin).firstOrNull()
        }

        fun find(entity: XdEntity, plugin: XdPlugin): XdPluggedDataContainer? {
            return find(entity.entity, plugin)
        }

        fun findOrNew(entity: XdEntity, plugin: XdPlugin): XdPluggedDataContainer {
            return findOrNew(entity.entity, plugin)
        }

        /**
         * The block runs only when the query is empty, and it sets both the plugin and the two
         * links, so the new container is found by later calls for the same owner and plugin.
         */
        fun findOrNew(entity: Entity, plugin: XdPlugin): XdPluggedDataContainer {
            return findOrNew(containerQuery(entity, plugin)) {
                this.plugin = plugin
                bindToEntity(entity)
            }
        }

        fun merge(from: Entity, to: Entity) {
            logger.debug { "Merging $from into $to" }

            // Keyed by plugin; if the target held two containers for one plugin, associateBy keeps
            // the last one.
            val toContainers = to.getLinks(ASSOCIATION_ID).asQuery(XdPluggedDataContainer)
                .asSequence()
                .associateBy { it.plugin }

            // Materialised before the loop, because the loop relinks and edits these containers.
            from.getLinks(ASSOCIATION_ID).asQuery(XdPluggedDataContainer)
                .toList()
                .forEach { containerInFrom ->
                    val respectiveContainerInTo = toContainers[containerInFrom.plugin]
                    if (respectiveContainerInTo == null) {
                        logger.debug { "Merging $from into $to. Container related to '${containerInFrom.plugin}' reattached" }

                        // The container still has its forward link from the source here; that link
                        // and its old backward link are removed after the loop.
                        containerInFrom.bindToEntity(to)
                    } else {
                        logger.debug { "Merging $from into $to. Container related to '${containerInFrom.plugin}' will be merged" }

                        respectiveContainerInTo.mergeFrom(containerInFrom)
                    }
                }

            from
                .getLinks("pluggedDataContainers")
                .forEach { it.deleteLink(getBackwardLinkNameByEntity(from), from) }

            from.deleteLinks(ASSOCIATION_ID)
        }
    }

    val attributes by xdChildren0_N(XdPluggedAttribute<*>::container)

    /**
     * CASCADE deletes the container when its plugin is deleted.
     */
    var plugin by xdLink1(XdPlugin, onTargetDelete = OnDeletePolicy.CASCADE)

    val externalReferences by xdChildren0_N(XdExternalReference::dataContainer)

    private fun referencesSequence(settings: XdAbstractPluginConfiguration) =
        externalReferences.asSequence().filter(XdPluggedDataContainerReferencesSequenceClosure(settings))

    private fun checkSettingIsForRelevantPlugin(settings: XdAbstractPluginConfiguration) {
        // Both public reference methods call this first, so a configuration of another plugin
        // throws IllegalArgumentException before any lookup.
        if (settings.plugin != plugin) {
            throw IllegalArgumentException("PluginSettings $settings do not belong to the plugin $plugin")
        }
    }

    // Links the entity to this container and this container back to the entity
    internal fun bindToEntity(entity: Entity) {
        entity.addLink(ASSOCIATION_ID, this.entity)
        // setLink replaces an earlier backward link of the same name, while addLink adds to the
        // owner's set of containers.
        this.entity.setLink(getBackwardLinkNameByEntity(entity), entity)
    }

    fun findExternalReference(configuration: XdAbstractPluginConfiguration): XdExternalReference? {
        checkSettingIsForRelevantPlugin(configuration)

        return referencesSequence(configuration).firstOrNull()
    }

    fun findOrCreateExternalReference(configuration: XdAbstractPluginConfiguration): XdExternalReference {
        checkSettingIsForRelevantPlugin(configuration)

        // Creates a reference bound to this container and configuration only when the filtered
        // sequence is empty.
        return XdExternalReference.findOrNew(referencesSequence(configuration).asQuery(XdExternalReference)) {
            dataContainer = this@XdPluggedDataContainer
            this.configuration = configuration
        }
    }

    private fun mergeFrom(from: XdPluggedDataContainer) {
        // Attributes are matched by declaration: an unmatched source attribute is moved by
        // reassigning its container, and a matched one is merged into the existing attribute.
        val existingToAttributes = attributes.asSequence().associateBy { it.declaration }

        from.attributes.toList().forEach {
            val existingAttribute = existingToAttributes[it.declaration]
            if (existingAttribute == null) {
                logger.trace(XdPluggedDataContainerMergeFromClosure1x1(it))

                it.container = this
            } else {
                logger.trace(XdPluggedDataContainerMergeFromClosure1x2(it))

                existingAttribute.mergeFrom(it)
            }
        }

        // References are matched by configuration; an unmatched one is moved, while a matched one
        // is only logged and stays on the source container.
        val existingExternalReferences = externalReferences.asSequence().associateBy { it.configuration }

        from.externalReferences.toList().forEach {
            val existingReference = existingExternalReferences[it.configuration]
            if (existingReference == null) {
                logger.trace(XdPluggedDataContainerMergeFromClosure2x1(it))

                it.dataContainer = this
            } else {
                logger.debug(XdPluggedDataContainerMergeFromClosure2x2(it, existingReference))
            }
        }
    }
}
