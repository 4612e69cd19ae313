package jetbrains.youtrack.scripts.extensions

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.youtrack.config.ringUrls
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiDocReturns
import jetbrains.youtrack.core.annotations.ApiJsIgnore
import jetbrains.youtrack.core.annotations.ApiJsOptional
import jetbrains.youtrack.core.annotations.ApiMethod
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.annotations.ApiSince
import jetbrains.youtrack.core.annotations.ApiVisualAttributes
import jetbrains.youtrack.core.annotations.ApiVisualIgnore
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.article.XdBaseArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.loggedInUserOrNull
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.addVote
import jetbrains.youtrack.persistent.canUnvote
import jetbrains.youtrack.persistent.canVote
import jetbrains.youtrack.persistent.getProfile
import jetbrains.youtrack.persistent.removeVote
import jetbrains.youtrack.persistent.security.tagSecurity
import jetbrains.youtrack.persistent.tag.watch
import jetbrains.youtrack.persistent.tag.unwatch
import jetbrains.youtrack.persistent.timezone
import jetbrains.youtrack.service.userSessionTracker
import jetbrains.charisma.service.userProfileService
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

/**
 * Checks whether the user is able to remove their vote from the specified issue.
 *
 * @param issue The issue to check.
 * @return If the user can vote for the issue, returns `true`.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("Checks whether the user is able to remove their vote from the specified issue.")
@ApiDocReturns("If the user can vote for the issue, returns `true`.")
@ApiVisualAttributes("""{"receiver":{"noGuest":true}}""")
fun XdUser.canUnvoteIssue(@ApiDoc("The issue to check.") issue: XdIssue) =
    issue.canUnvote(this)

/**
 * Removes a vote on behalf of the user from the issue, if allowed.
 *
 * @param issue The issue from which the vote is removed.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("Removes a vote on behalf of the user from the issue, if allowed.")
@ApiVisualAttributes("""{"receiver":{"noGuest":true}}""")
fun XdUser.unvoteIssue(@ApiDoc("The issue from which the vote is removed.") issue: XdIssue) {
    // There is no canUnvote check at this level; any decision about whether a disallowed removal
    // is skipped or rejected happens inside removeVote. Callers that need to know in advance
    // should call canUnvoteIssue first.
    issue.removeVote(this)
}

/**
 * Checks whether the user is able to vote for the specified issue.
 *
 * @param issue The issue to check.
 * @return If the user can vote for the issue, returns `true`.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("Checks whether the user is able to vote for the specified issue.")
@ApiDocReturns("If the user can vote for the issue, returns `true`.")
@ApiVisualAttributes("""{"receiver":{"noGuest":true}}""")
fun XdUser.canVoteIssue(@ApiDoc("The issue to check.") issue: XdIssue) =
    issue.canVote(this)

/**
 * Adds a vote on behalf of the user to the issue, if allowed.
 *
 * @param issue The issue to which the vote is added.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("Adds a vote on behalf of the user to the issue, if allowed.")
@ApiVisualAttributes("""{"receiver":{"noGuest":true}}""")
fun XdUser.voteIssue(@ApiDoc("The issue to which the vote is added.") issue: XdIssue) {
    // Likewise there is no canVote check here, so the outcome of a disallowed vote is whatever
    // addVote does. Callers that need to know in advance should call canVoteIssue first.
    issue.addVote(this)
}

/**
 * The full name of the user or the login if the full name is not set.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("The full name of the user or the login if the full name is not set.")
val XdUser.visibleName
    get() = getVisibleName()

/**
 * The absolute URL of the image that is used as the avatar for a user account.
 * May point to an external service, like Gravatar.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("The absolute URL of the image that is used as the avatar for a user account. May point to an external service, like Gravatar.")
@ApiVisualIgnore
@ApiSince("2019.3")
val XdUser.avatarUrl
    get() = ringUrls.getAbsoluteHubUserAvatarUrl(this)

/**
 * The ID of the local time zone selected in the general settings of the user profile.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("The ID of the local time zone selected in the general settings of the user profile.")
@ApiVisualIgnore
val XdUser.timeZoneId: String
    get() = timezone().id

/**
 * The current (logged in) user.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("The current (logged in) user.")
@ApiVisualIgnore
val XdUser.Companion.current
    get() = loggedInUserOrNull

/**
 * Finds a user by login.
 *
 * @param login The login of the user account to search for.
 * @return The specified user, or null when a user with the specified login is not found.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("Finds a user by login.")
@ApiDocReturns("The specified user, or null when a user with the specified login is not found.")
fun XdUser.Companion.findByLogin(@ApiDoc("The login of the user account to search for.") login: String) =
    findUser(login)

/**
 * Finds a user by email.
 *
 * @param email The email of the user account to search for.
 * @return The specified user, or null when a user with the specified email is not found or there are multiple users with the specified email.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("Finds a user by email.")
@ApiDocReturns("The specified user, or null when a user with the specified email is not found or there are multiple users with the specified email.")
@ApiSince("2018.2.41100")
fun XdUser.Companion.findUniqueByEmail(@ApiDoc("The email of the user account to search for.") email: String) =
    XdUser.filter { it.email eq email }.asIterable().singleOrNull()

/**
 * Finds users by email.
 *
 * @param email The email to search for.
 * @return Users with the specified email.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("Finds users by email.")
@ApiDocReturns("Users with the specified email.")
@ApiSince("2018.2.41100")
fun XdUser.Companion.findByEmail(@ApiDoc("The email to search for.") email: String?) =
    XdUser.filter { it.email eq email }.asIterable()

/**
 * Checks whether the user is granted the specified role in any project.
 *
 * @param roleName The name of the role to check for.
 * @return If the user is granted the specified role, returns `true`.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiJsIgnore
@ApiDoc("Checks whether the user is granted the specified role in any project.")
@ApiDocReturns("If the user is granted the specified role, returns `true`.")
fun XdUser.hasRole(@ApiDoc("The name of the role to check for.") roleName: String): Boolean {
    // An unknown role name returns false before security is consulted, so a caller cannot tell a
    // role that does not exist from a role that is not granted. No exception is raised for a bad
    // name.
    return security.hasRole(this, XdRole.find(roleName) ?: return false)
}

/**
 * Checks whether the user is granted the specified role in the specified project.
 * When the project parameter is not specified, checks whether the user has the specified role in any project.
 *
 * @param roleName The name of the role to check for.
 * @param project The project to check for the specified role assignment. If omitted, checks if the user has the global role.
 * @return If the user is granted the specified role, returns `true`.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("Checks whether the user is granted the specified role in the specified project. When the project parameter is not specified, checks whether the user has the specified role in any project.")
@ApiDocReturns("If the user is granted the specified role, returns `true`.")
fun XdUser.hasRole(
    @ApiDoc("The name of the role to check for.") roleName: String,
    @ApiDoc("The project to check for the specified role assignment. If omitted, checks if the user has the global role.")
    @ApiJsOptional project: XdProject
): Boolean {
    // The same early return applies here: if the role name does not resolve, the result is false
    // and the project is never looked at. The check is scoped to the given project rather than to
    // any project, unlike the single-argument overload.
    return security.hasRole(this, project, XdRole.find(roleName) ?: return false);
}

/**
 * First day of week as set in the user's profile settings. 0 is for Sunday, 1 is for Monday, etc.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("First day of week as set in the user's profile settings. 0 is for Sunday, 1 is for Monday, etc.")
@ApiVisualIgnore
@ApiSince("2019.1.50122")
val XdUser.firstDayOfWeeks: Int
    get() = getProfile().firstDayOfWeek ?: 0

/**
 * Adds the current user to the issue as a watcher (adds the `Star` tag).
 * @param issue The issue to which the user is added as a watcher.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("Adds the current user to the issue as a watcher (adds the `Star` tag).")
fun XdUser.watchIssue(@ApiDoc("The issue to which the user is added as a watcher.") issue: XdIssue) {
    // The watcher added is the receiver passed as this, which need not be the logged-in user.
    // Calling the method on any XdUser stars the issue for that user.
    issue.watch(this)
}

/**
 * Removes the current user from the list of watchers for the issue
 *     |(removes the `Star` tag).
 * @param issue The issue from which the user is removed as a watcher.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("Removes the current user from the list of watchers for the issue\n    |(removes the `Star` tag).")
fun XdUser.unwatchIssue(@ApiDoc("The issue from which the user is removed as a watcher.") issue: XdIssue) {
    // The receiver, not the logged-in user, is removed as a watcher. This mirrors watchIssue, so
    // pairing the two on the same user and issue restores the earlier state only if watch and
    // unwatch are inverses.
    issue.unwatch(this)
}

/**
 * Adds the current user to the article as a watcher (adds the `Star` tag).
 * @param article The article to which the user is added as a watcher.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiSince("2023.1")
@ApiDoc("Adds the current user to the article as a watcher (adds the `Star` tag).")
fun XdUser.watchArticle(@ApiDoc("The article to which the user is added as a watcher.") article: XdBaseArticle) {
    // As with issues, the receiver becomes the watcher. The same watch call is used for any
    // XdBaseArticle.
    article.watch(this)
}

/**
 * Removes the current user from the list of watchers for the article
 *     |(removes the `Star` tag).
 * @param article The article from which the user is removed as a watcher.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiSince("2023.1")
@ApiDoc("Removes the current user from the list of watchers for the article\n    |(removes the `Star` tag).")
fun XdUser.unwatchArticle(@ApiDoc("The article from which the user is removed as a watcher.") article: XdBaseArticle) {
    // The receiver, not the logged-in user, is removed from the article's watchers.
    article.unwatch(this)
}

/**
 * Returns a tag with the specified name that is shared with but not owned by the user.
 * If such a tag does not exist, a null value is returned.
 *
 * @param name The name of the tag.
 * @return The tag.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("Returns a tag with the specified name that is shared with but not owned by the user. If such a tag does not exist, a null value is returned.")
@ApiDocReturns("The tag.")
@ApiVisualIgnore
fun XdUser.getSharedTag(@ApiDoc("The name of the tag.") name: String): XdIssueTag? =
    tagSecurity.filterReadAccessibleNotOwn(
        XdIssueTag.query(XdIssueTag::name eq name),
        this
    ).firstOrNull()

/**
 * If the user is currently banned, this property is `true`.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("If the user is currently banned, this property is `true`.")
val XdUser.isBanned
    get() = banned

/**
 * ID of the user in Hub. You can use this ID for operations in Hub,
 * and for matching users between YouTrack and Hub.
 */

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("ID of the user in Hub. You can use this ID for operations in Hub, and for matching users between YouTrack and Hub.")
@ApiVisualIgnore
@ApiSince("2020.6.3000")
val XdUser.ringId: String? get() = PrimitiveAssociationSemantics.get(entity, "\$\$hubId\$\$", String::class.java, null)

/**
 * If the user has interacted with YouTrack in any way within the last five minutes.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("If the user has interacted with YouTrack in any way within the last five minutes.")
@ApiVisualIgnore
@ApiSince("2022.1")
val XdUser.isOnline
    get() = userSessionTracker.isOnline(this)

/**
 * The display language selected in the general settings of the user profile.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("The display language selected in the general settings of the user profile.")
@ApiVisualIgnore
@ApiSince("2022.1")
val XdUser.language: String
    get() {
        // The profile is read again on every access and nothing is cached, so a language change in
        // the profile shows up on the next read.
        val locale = userProfileService.getGeneralUserProfile(this).locale
        // first throws NoSuchElementException when no entry in localizer.allLocales has the
        // profile's locale, so this property never returns null or an empty fallback. When several
        // entries share a locale, the earliest one in allLocales supplies the name.
        return localizer.allLocales.first { it.locale == locale }.name
    }
