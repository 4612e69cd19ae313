/*
 * Maps entities to the IDs they carry in an external system, scoped to a plugin configuration
 * taken from the current scripting context. The getters and setters on XdEntity delegate to the
 * Entity versions. Those resolve the effective parent configuration, find the entity's plugged
 * data container for that configuration's plugin, and read or write its external reference.
 * Lookups run the other way. Single-result finders scan matching external references and follow
 * each container's backward link to the entity. Query finders narrow an existing query through
 * nested link conditions. Every default configuration argument calls getCurrentConfiguration, so
 * such calls need a plugin-usage or project-aware scripting context.
 */
package jetbrains.youtrack.scripts.persistent

import java.util.function.Predicate

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.LinksEqualDecorator
import jetbrains.exodus.query.NodeBase
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiDocReturns
import jetbrains.youtrack.core.annotations.ApiMethod
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.entityTypeId
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.scripts.model.PluginUsageContext
import jetbrains.youtrack.scripts.model.ProjectAwarePluginContext

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.and
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.util.getDBName

/**
 * A PluginUsageContext supplies its configuration directly, and a ProjectAwarePluginContext has
 * one looked up by project and related package. Any other context, or a lookup that yields null,
 * ends in an error rather than a null result.
 */
fun getCurrentConfiguration(): XdPluginConfiguration =
    when (val scriptingContext = scriptingContextHolder.get()) {
        is PluginUsageContext -> scriptingContext.pluginConfiguration
        is ProjectAwarePluginContext -> XdProjectPluginConfiguration.find(
            scriptingContext.project, scriptingContext.relatedPackage
        )
        else -> null
    } ?: error("No integration is currently in progress")

@ApiMethod(scopes = [ApiScope.PLUGIN])
@ApiDoc("Finds an issue by the ID that was assigned to the issue or similar object in an originating third-party system.")
@ApiDocReturns("The issue with the specified external ID.")
fun XdIssue.Companion.findByExternalId(
    @ApiDoc("The external ID.") externalId: String
): XdIssue? {
    // Deleted and draft issues are skipped, so a later reference to a live issue can win over an
    // earlier one pointing at a deleted issue.
    return findByExternalIdFromAll(
        XdExternalReference::id eq externalId,
        Predicate { !it.deleted && !it.isDraft }
    )
}

@ApiMethod(scopes = [ApiScope.PLUGIN])
@ApiDoc("Finds an issue by the ID that was assigned to the article or similar object in an originating third-party system.")
@ApiDocReturns("The article with the specified external ID.")
fun XdArticle.Companion.findByExternalId(
    @ApiDoc("The external ID.") externalId: String
): XdArticle? {
    // Only deleted articles are filtered out here, since articles get no draft check.
    return findByExternalIdFromAll(
        XdExternalReference::id eq externalId,
        Predicate { !it.deleted }
    )
}

@ApiMethod(scopes = [ApiScope.PLUGIN])
@ApiDoc("Finds an issue by the visible ID that was assigned to the issue or similar object in an originating third-party system.")
@ApiDocReturns("The issue with the specified external visible ID.")
fun XdIssue.Companion.findByExternalVisibleId(
    @ApiDoc("The external visible ID.") externalVisibleId: String
): XdIssue? {
    // No predicate is passed, so a deleted or draft issue can be returned.
    return findByExternalIdFromAll(XdExternalReference::visibleId eq externalVisibleId)
}

@ApiMethod(scopes = [ApiScope.PLUGIN])
@ApiDoc("Finds an article by the visible ID that was assigned to the article or similar object in an originating third-party system.")
@ApiDocReturns("The issue with the specified external visible ID.")
fun XdArticle.Companion.findByExternalVisibleId(
    @ApiDoc("The external visible ID.") externalVisibleId: String
): XdArticle? {
    // This goes through the query-based lookup over all articles and takes the first row, with no
    // deleted filter.
    return findManyByExternalVisibleId(externalVisibleId).firstOrNull()
}

/**
 * Climbs the parent chain and returns the topmost configuration whose own parent is the global
 * one. For example, if A's parent is B and B's parent is global, A.effectiveParent recurses to B,
 * which returns B. A configuration with no parent throws.
 */
val XdPluginConfiguration.effectiveParent: XdPluginConfiguration
    get() {
        val parent =
            parentConfiguration ?: throw IllegalStateException("Non global configuration has no parent")
        return when (parent) {
            is XdPluginConfiguration -> parent.effectiveParent
            is XdGlobalPluginConfiguration -> this
            else -> {
                // Any parent that is neither kind of configuration is rejected, and its entity
                // type is reported.
                throw IllegalStateException("Unknown type of parent configuration ${parent.entity.type}")
            }
        }
    }

/**
 * The default configuration is resolved when the call is made, so the scripting context must be
 * active at that moment.
 */
fun XdEntity.getExternalId(integration: XdPluginConfiguration = getCurrentConfiguration()): String? {
    return entity.getExternalId(integration)
}

fun XdEntity.setExternalId(id: String?, integration: XdPluginConfiguration = getCurrentConfiguration()) {
    entity.setExternalId(id, integration)
}

fun XdEntity.getExternalVisibleId(integration: XdPluginConfiguration = getCurrentConfiguration()): String? {
    return entity.getExternalVisibleId(integration)
}

fun XdEntity.setExternalVisibleId(
    externalVisibleId: String,
    integration: XdPluginConfiguration = getCurrentConfiguration()
) {
    entity.setExternalVisibleId(externalVisibleId, integration)
}

fun Entity.getExternalId(integration: XdPluginConfiguration = getCurrentConfiguration()): String? {
    val config = integration.effectiveParent
    // Null when the entity has no container for this plugin or the container has no reference for
    // this configuration.
    return XdPluggedDataContainer.find(this, config.plugin)?.findExternalReference(config)
        ?.id
}

fun Entity.setExternalId(id: String?, integration: XdPluginConfiguration = getCurrentConfiguration()) {
    val config = integration.effectiveParent
    // A null ID deletes the whole reference, so any visible ID stored on the same reference is
    // lost too.
    if (id == null) {
        XdPluggedDataContainer.find(this, config.plugin)?.findExternalReference(config)?.delete()
    } else {
        // The container and the reference are created on first use, so setting an ID can add
        // entities.
        XdPluggedDataContainer.findOrNew(this, config.plugin)
            .findOrCreateExternalReference(config)
            .id = id
    }
}

fun Entity.getExternalVisibleId(integration: XdPluginConfiguration = getCurrentConfiguration()): String? {
    val config = integration.effectiveParent
    return XdPluggedDataContainer.find(this, config.plugin)?.findExternalReference(config)
        ?.visibleId
}

fun Entity.setExternalVisibleId(
    externalVisibleId: String,
    integration: XdPluginConfiguration = getCurrentConfiguration()
) {
    // There is no null branch here, so this setter can replace a visible ID but never clear it.
    val config = integration.effectiveParent
    XdPluggedDataContainer.findOrNew(this, config.plugin)
        .findOrCreateExternalReference(config)
        .visibleId = externalVisibleId
}

fun <E : XdEntity> XdEntityType<out E>.findByExternalId(
    id: String,
    predicate: Predicate<E>? = null,
    configuration: XdPluginConfiguration = getCurrentConfiguration()
): E? = findByExternalIdFromAll(
    XdExternalReference::id eq id,
    predicate,
    configuration
)

/**
 * Scans references tied to the root configuration that also satisfy the ID condition. For each one
 * it follows the backward link named for this entity type from the reference's container. A
 * container that is not linked from this type yields null and is skipped. The first wrapped entity
 * accepted by the predicate is returned, in the store's iteration order.
 */
private fun <E : XdEntity> XdEntityType<out E>.findByExternalIdFromAll(
    idComparisonNode: NodeBase,
    predicate: Predicate<E>? = null,
    configuration: XdPluginConfiguration = getCurrentConfiguration()
): E? {
    val rootConfiguration = configuration.effectiveParent
    val backwardLinkName = XdPluggedDataContainer.getBackwardLinkName(this)
    XdExternalReference.all()
        .query(
            XdExternalReference::configuration eq rootConfiguration and
                    idComparisonNode
        )
        .asIterable()
        .forEach { reference ->
            val entity = reference.dataContainer.entity.getLink(backwardLinkName)
            if (entity != null) {
                // This type check runs only when JVM assertions are enabled.
                assert(entity.id.typeId == this.entityTypeId)
                val xd = wrap(entity)
                if (predicate == null || predicate.test(xd)) {
                    return xd
                }
            }
        }
    return null
}

/**
 * Builds on the query variant below, so the first row of the filtered query is returned.
 */
fun <E : XdEntity> XdEntityType<out E>.findByExternalVisibleId(
    visibleId: String,
    settings: XdPluginConfiguration = getCurrentConfiguration()
): E? = all().findManyByExternalVisibleId(visibleId, settings).firstOrNull()

fun <E : XdEntity> XdEntityType<out E>.findManyByExternalId(
    id: String,
    settings: XdPluginConfiguration = getCurrentConfiguration()
): XdQuery<E> =
    all().findManyByExternalId(settings, XdExternalReference::id eq id)

fun <E : XdEntity> XdEntityType<out E>.findManyByExternalVisibleId(
    visibleId: String,
    settings: XdPluginConfiguration = getCurrentConfiguration()
): XdQuery<E> =
    all().findManyByExternalId(settings, XdExternalReference::visibleId eq visibleId)

fun <E : XdEntity> XdQuery<out E>.findManyInQueryByExternalId(
    id: String,
    settings: XdPluginConfiguration = getCurrentConfiguration()
): XdQuery<E> {
    return findManyByExternalId(settings, XdExternalReference::id eq id)
}

fun <E : XdEntity> XdQuery<out E>.findManyByExternalVisibleId(
    visibleId: String,
    settings: XdPluginConfiguration = getCurrentConfiguration()
): XdQuery<E> {
    return findManyByExternalId(settings, XdExternalReference::visibleId eq visibleId)
}

/**
 * Keeps the query's entities whose pluggedDataContainers link reaches a container with an external
 * reference that matches both the resolved configuration and the ID condition. The result is a
 * query, not a loaded list.
 */
private fun <E : XdEntity> XdQuery<out E>.findManyByExternalId(
    settings: XdPluginConfiguration,
    idComparisonNode: NodeBase
): XdQuery<E> {
    val config = settings.effectiveParent
    // Takes the persisted link name from the property so the decorator matches the name stored in
    // the database.
    val dbName = XdPluggedDataContainer::externalReferences.getDBName()
    // entity -> plugged data container -> external reference matching the configuration and the id condition
    return this.query(
        LinksEqualDecorator(
            "pluggedDataContainers",
            LinksEqualDecorator(
                dbName,
                XdExternalReference::configuration eq config and idComparisonNode,
                XdExternalReference.entityType
            ),
            XdPluggedDataContainer.entityType
        )
    )
}
