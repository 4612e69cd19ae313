/*
 * Serves a JSON REST collection of plugin entries, turning each stored XdPluginEntry into a typed
 * PluggableObject through the injected PluggableObjectsTypeMapping. getAll silently skips entries
 * that no provider recognises, while wrap, used for single entities, falls back to an erroneous
 * object instead of dropping the entry.
 */
package jetbrains.youtrack.scripts.gaprest

import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.UriInfo

import jetbrains.exodus.entitystore.Entity
import jetbrains.charisma.main.gapStoreProvider
import jetbrains.gap.resource.defaultSecurityFilter
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource

import kotlinx.dnq.query.asSequence

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
@Path("pluggableObjects")
@Produces(MediaType.APPLICATION_JSON)
class PluggableObjectsResource(@Autowired val mapping: PluggableObjectsTypeMapping) :
    XodusRootEntitySequenceResource<XdPluginEntry, PluggableObject>(
        gapStoreProvider,
        XdPluginEntry,
        defaultSecurityFilter
    ) {

    companion object {
        const val TYPES_PARAM = "type"
    }

    @Context
    private lateinit var args: UriInfo

    override fun getAll(): Sequence<DatabaseEntity> {
        // Repeated parameters are all kept, so ?type=A&type=b accepts entries whose type or alias
        // lowercases to a or b.
        val types = args.queryParameters[TYPES_PARAM]?.map { it.lowercase() }
        // No "type" parameter (or an empty one) means no filtering; otherwise match by type or alias, case-insensitively
        return XdPluginEntry.all().asSequence()
            .mapNotNull { mapping.wrapNullable(it) }
            .filter {
                types == null || types.isEmpty() ||
                    types.contains(it.`$type`.lowercase()) || types.contains(it.typeAlias.lowercase())
            }
    }

    override fun wrap(entity: Entity) = mapping.wrap(entity)
}
