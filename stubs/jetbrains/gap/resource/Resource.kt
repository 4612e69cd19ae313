// Stand-in for the host REST framework's (GAP) resource contract: the marker of REST resources, the user a resource
// with its own authentication runs as, the default access filter of listings and query-parameter lookup.
package jetbrains.gap.resource

import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.core.UriInfo
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.gaprest.GapAccess

@JvmDefaultWithoutCompatibility
interface Resource<T> {
    /** The user a request to this resource runs as; resources with their own authentication (CustomAuth) override it. */
    fun resolveUser(req: ContainerRequestContext): XdUser = loggedInUser
}

/** Lets through the values the current user may see (their isAccessible hook). */
val defaultSecurityFilter: (Any?) -> Boolean = { it == null || GapAccess.isAccessible(it) }

/** The first value of the query parameter. */
operator fun UriInfo.get(name: String): String? = queryParameters.getFirst(name)
