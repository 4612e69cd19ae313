// Stand-in for the host server's application data (jetbrains.charisma.persistent): the application's metadata and
// notification settings (from system properties), the logged-in user, the issue permissions filter, issue link copying, Hub id resolution
// (there is no Hub: Hub ids are local entity ids, logins or group names), the silent-change event marker, and values kept
// for the time of a request (in its context, see jetbrains.charisma.context).
package jetbrains.charisma.persistent

import jetbrains.charisma.context.ContextProvider
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.loggedInUser
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import java.util.UUID
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class XdApplicationMetaData {
    /** The id of this installation; kept for the life of the process unless set by jetbrains.youtrack.uuid. */
    val uuid: String by lazy { System.getProperty("jetbrains.youtrack.uuid") ?: UUID.randomUUID().toString() }

    val defaultDateFieldFormat: String? get() = System.getProperty("jetbrains.youtrack.defaultDateFormat")

    val defaultTimeZoneId: String? get() = System.getProperty("jetbrains.youtrack.defaultTimeZone")
}

val xdApplicationMetaData = XdApplicationMetaData()

val xdLoggedInUser: XdUser get() = loggedInUser

class XdNotificationsConfig {
    /** The URL the server is reached at. */
    val baseUrl: String? get() = System.getProperty("jetbrains.youtrack.baseUrl")
}

val xdNotificationsConfig = XdNotificationsConfig()

class Permissions {
    /** The issues of [issues] that are neither drafts nor deleted. */
    fun excludeDraftsAndDeleted(issues: XdQuery<XdIssue>): XdQuery<XdIssue> =
        issues.filter { (it.isDraft eq false) and (it.deleted eq false) }
}

val permissions = Permissions()

class IssueLinkPrototypeService {
    /** Gives [to] the links [from] has, the same way (by every link name of the store). */
    fun copyIssueLinksTo(from: XdIssue, to: XdIssue) {
        val source = from.entity
        val target = to.entity
        jetbrains.youtrack.persistent.XdIssueLinkPrototype.all().asSequence().forEach { prototype ->
            listOfNotNull(prototype.sourceToTarget, prototype.targetToSource.takeIf { prototype.directed }).distinct().forEach { linkName ->
                source.getLinks(linkName).forEach { linked -> target.addLink(linkName, linked) }
            }
        }
    }
}

val issueLinkPrototypeService = IssueLinkPrototypeService()

/** Resolves Hub ids to local users and groups. */
class HubUuidResolver {
    fun resolveUser(uuid: String?): XdUser? {
        if (uuid == null) return null
        return XdUser.all().asSequence().firstOrNull { it.xdId == uuid || it.login == uuid }
    }

    fun resolveGroup(uuid: String?): XdUserGroup? {
        if (uuid == null) return null
        return XdUserGroup.all().asSequence().firstOrNull { it.xdId == uuid || it.name == uuid }
    }
}

val hubUuidResolver = HubUuidResolver()

/** The event marker of changes applied silently (without notifications). */
val silentApplyEventMarker = Any()

/** A value made by [init] once per request and kept in the request's context; null outside a request. */
fun <T> gapContextLazyNullable(init: () -> T): ReadOnlyProperty<Any?, T?> = object : ReadOnlyProperty<Any?, T?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): T? {
        val context = ContextProvider.getContext() ?: return null
        @Suppress("UNCHECKED_CAST")
        return context.attributes.getOrPut(this) { init() } as T?
    }
}
