/*
 * Workflow- and plugin-scoped extension functions that look up saved searches and tags by name.
 * The finders work on behalf of the logged-in user. Each single-result finder takes the first
 * element of the matching list finder, so its ranking is whatever order that finder yields. The
 * two getTag variants hand the owner, name and create flag unchanged to watchFolderService.getTag.
 */
package jetbrains.youtrack.scripts.extensions

import jetbrains.charisma.persistent.issueFolders.starService
import jetbrains.charisma.service.watchFolderService
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiDocReturns
import jetbrains.youtrack.core.annotations.ApiMethod
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.annotations.ApiVisualIgnore
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.persistent.findVisibleQueries
import jetbrains.youtrack.persistent.findVisibleTags

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("""Finds the most relevant saved search with the specified name that is visible to the current user.""")
@ApiDocReturns("The most relevant saved search.")
fun XdSavedQuery.Companion.findQueryByName(
        @ApiDoc("The name of the saved search to search for.") name: String
): XdSavedQuery? {
    // Returns null when no visible saved search matches; otherwise it returns the first element,
    // so relevance depends entirely on the order findByName produces.
    return findByName(name).firstOrNull()
}

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("""
Finds a list of saved searches with the specified name. The list only includes saved searches that are visible to the current user.
The saved searches that were created by the current user are returned at the top of the list.
""")
@ApiDocReturns("A list of saved searches that match the specified name.")
fun XdSavedQuery.Companion.findByName(
        @ApiDoc("The name of the saved search to search for.") name: String
): Iterable<XdSavedQuery> {
    // Searches for loggedInUser rather than a passed user, so the same name can give different
    // results in different sessions.
    return findVisibleQueries(loggedInUser, name).asIterable()
}

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("Returns a tag that is visible to the user.")
@ApiDocReturns("The tag.")
@ApiVisualIgnore
fun XdUser.getTag(
        @ApiDoc("The name of the tag.") name: String,
        @ApiDoc("If `true` and the specified tag does not exist or is not visible to the user and the user has permission to create tags, a new tag with the specified name is created.")
        createIfNotExists: Boolean
): XdIssueTag? {
    // Acts for the receiver user, not for loggedInUser; all lookup and creation logic stays in
    // watchFolderService.
    return watchFolderService.getTag(this, name, createIfNotExists)
}

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("""
Finds the most relevant tag with the specified name that is visible to the current user.
"Star" tag is excluded from the results.
""")
@ApiDocReturns("The most relevant tag.")
fun XdIssueTag.Companion.findTagByName(
        @ApiDoc("The name of the tag to search for.") name: String
): XdIssueTag? {
    // Same first-or-null shape as findQueryByName; asking for the star tag's name gives null
    // because findByName returns an empty list for it.
    return findByName(name).firstOrNull()
}

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("""
Finds a list of tags with the specified name. The list only includes tags that are visible to the current user.
The tags that were created by the current user are returned at the top of the list.
"Star" tag is excluded from the results.
""")
@ApiDocReturns("A list of tags that match the specified name.")
fun XdIssueTag.Companion.findByName(
        @ApiDoc("The name of the tag to search for.") name: String
): Iterable<XdIssueTag> {
    return when (name) {
        // Only an exact match with starService.starName short-circuits, so no search runs for it;
        // a name differing in case still goes to findVisibleTags.
        starService.starName -> emptyList()
        else ->
            findVisibleTags(loggedInUser, name).asIterable()
    }
}

/**
 * Plugin-scope counterpart of XdUser.getTag that takes the owner explicitly and adds no checks of
 * its own.
 */
@ApiMethod(scopes = [ApiScope.PLUGIN])
fun XdIssueTag.Companion.getTag(owner: XdUser, name: String, create: Boolean): XdIssueTag? =
        watchFolderService.getTag(owner, name, create)
