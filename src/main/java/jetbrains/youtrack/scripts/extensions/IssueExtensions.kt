/*
 * Exposes issue operations to workflow and plugin scripts as extensions on issues, projects and
 * the issue companion. These cover creating issues and drafts, copying, lookup by ID, search,
 * commenting, and reading resolution and reporting status. copy and createDraftCopy both go
 * through copyProperties, which moves content, access lists, links, attachments and draft owner
 * onto the target and then calls the registered copy handlers. createCopy and createDraftCopy
 * check CREATE_ISSUE first, run with the rule engine disabled, flush, and log a statistics event.
 * Search builds the text query under a temporary server principal for the given user, and may
 * narrow it with an extension-property search.
 */
package jetbrains.youtrack.scripts.extensions

import jetbrains.charisma.customfields.plugin.RequiredFieldsCheckingHandler
import jetbrains.charisma.parser.requestBuilderFactory
import jetbrains.charisma.persistence.user.draft.DraftsProvider
import jetbrains.charisma.persistent.issueFolders.starService
import jetbrains.charisma.persistent.issueLinkPrototypeService
import jetbrains.charisma.persistent.sortOrder.hierarchyRootsOrderProvider
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException
import jetbrains.exodus.entitystore.PersistentEntityId
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.application.ruleEngineDisabled
import jetbrains.youtrack.api.application.runWith
import jetbrains.youtrack.api.service.issueByIdProvider
import jetbrains.youtrack.api.statistics.StatisticsProvider
import jetbrains.youtrack.api.statistics.statisticsService
import jetbrains.youtrack.core.LogicException
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiDocReturns
import jetbrains.youtrack.core.annotations.ApiJsAcceptsJson
import jetbrains.youtrack.core.annotations.ApiJsDocIgnore
import jetbrains.youtrack.core.annotations.ApiJsIgnore
import jetbrains.youtrack.core.annotations.ApiJsOptional
import jetbrains.youtrack.core.annotations.ApiMethod
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.annotations.ApiSince
import jetbrains.youtrack.core.annotations.ApiVisualAttributes
import jetbrains.youtrack.core.annotations.ApiVisualIgnore
import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdIssueFolder
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.issue.issueCopyHandlers
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.loggedInUserOrNull
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.attachments
import jetbrains.youtrack.persistent.security.issueSecurity
import jetbrains.youtrack.persistent.tags
import jetbrains.youtrack.scripts.internals.logger
import jetbrains.youtrack.scripts.service.extensionPropertiesSearchService
import jetbrains.youtrack.spring.runtime.ServiceLocator

import kotlinx.dnq.toXd
import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.intersect
import kotlinx.dnq.util.hasChanges

/**
 * The init block sets the summary, which may be null, and assigns the number returned by
 * project.nextIssueNumber() as the issue's number in the project.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiJsAcceptsJson
@ApiVisualIgnore
fun XdIssue.Companion.new(
    @ApiDoc("Issue reporter.") reporter: XdUser,
    @ApiDoc("Project that the new issue is to belong to.") project: XdProject,
    @ApiDoc("Issue summary.") summary: String?
): XdIssue {
    return XdIssue.new(reporter, project) {
        this.summary = summary
        this.numberInProject = project.nextIssueNumber()
    }
}

/**
 * Draft creation passes IssueExtensionsNewDraftClosure as the init block instead of the
 * summary-and-number block above, so this function itself sets neither value.
 */
@ApiDoc("Creates a new issue draft.")
@ApiDocReturns("Newly created issue draft.")
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiSince("2021.4")
fun XdProject.newDraft(
    @ApiJsOptional @ApiDoc("Issue draft reporter.") reporter: XdUser
): XdIssue {
    return XdIssue.new(reporter, this, init = IssueExtensionsNewDraftClosure)
}

/**
 * Overload hidden from the JavaScript API that makes the logged-in user the draft reporter.
 */
@ApiDoc("Creates a new issue draft.")
@ApiDocReturns("Newly created issue draft.")
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiSince("2021.4")
@ApiJsIgnore
@ApiVisualIgnore
fun XdProject.newDraft(): XdIssue {
    return newDraft(loggedInUser)
}

/**
 * Sets the project inside the init block before doInit(null) runs, then logs the "issueImported"
 * statistics event after the issue exists.
 */
@ApiMethod(scopes = [ApiScope.PLUGIN])
@ApiDoc("TODO migrate to another constructor or static method. Do not release this one")
@Suppress("unused")
fun XdIssue.Companion.new(project: XdProject): XdIssue {
    val issue = XdIssue.new {
        this.project = project
        doInit(null)
    }
    // The bean is looked up by name and cast, so a bean of another type under this name fails with
    // ClassCastException.
    statisticsService.logServerEvent(ServiceLocator.getBean("issueImported") as StatisticsProvider)
    return issue
}

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("Creates a copy of the issue.")
@ApiDocReturns("The copy of the original issue.")
fun XdIssue.copy(
    @ApiDoc("Project to create new issue in.")
    @ApiSince("2018.1.40575")
    @ApiJsOptional
    project: XdProject
): XdIssue {
    // The logged-in user becomes the reporter of the copy, and the copy takes the source summary
    // through the three-argument constructor above.
    val issue = XdIssue.new(loggedInUser, project, summary)
    // Required-field checking is switched off before any properties are copied onto the new issue.
    RequiredFieldsCheckingHandler.ignoreRequiredFields()

    copyProperties(this, issue)

    return issue
}

/**
 * Overload that copies the issue into its own project.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiJsIgnore
fun XdIssue.copy(): XdIssue {
    return copy(project)
}

@get:ApiMethod(scopes = [ApiScope.WORKFLOW])
@get:ApiDoc(
    """
The root issue in a tree of duplicates that are linked to the issue.
For example, if `issueA` duplicates `issueB` and `issueB` duplicates
`issueC`, then the value for the `issueA.duplicateRoot()` property is `issueC`.
"""
)
@get:ApiVisualIgnore
val XdIssue.duplicateRoot: XdIssue?
    get() {
        val root = duplicateCluster
        if (root == 0L) {
            return null
        }
        // The cluster value is the local id of the root issue shifted by one; zero means no duplicates
        val typeId = entity.id.typeId
        return try {
            // For example, a cluster value of 43 loads entity 42 of this issue's entity type. If
            // that root has been deleted, the lookup throws EntityRemovedInDatabaseException and
            // the property yields null instead of failing.
            DnqUtils.getCurrentTransientSession().getEntity(PersistentEntityId(typeId, root - 1)).toXd()
        } catch (e: EntityRemovedInDatabaseException) {
            null
        }
    }


/**
 * True only when the resolved property changed in the current transaction and the issue is now
 * unresolved. An issue that stays unresolved without changes gives false.
 */
@get:ApiMethod(scopes = [ApiScope.WORKFLOW])
@get:ApiDoc("If the issue is assigned a state that is considered unresolved in the current transaction. this property is `true`.")
val XdIssue.becomesUnresolved: Boolean
    get() {
        return !isResolved && hasChanges(XdIssue::resolved)
    }

/**
 * Mirror of becomesUnresolved: it needs both a change to resolved in this transaction and a
 * resolved state now.
 */
@get:ApiMethod(scopes = [ApiScope.WORKFLOW])
@get:ApiDoc("If the issue is assigned a state that is considered resolved in the current transaction, this property is `true`.")
val XdIssue.becomesResolved: Boolean
    get() {
        return isResolved && hasChanges(XdIssue::resolved)
    }

@get:ApiMethod(scopes = [ApiScope.WORKFLOW])
@get:ApiDoc("If the issue is currently assigned a state that is considered resolved, this property is `true`.")
val XdIssue.isResolved: Boolean
    get() {
        return isResolved
    }

@get:ApiMethod(scopes = [ApiScope.WORKFLOW])
@get:ApiDoc(
    """
If the issue becomes reported in the current transaction, this property is `true`.
@example
if (issue.fields.Subsystem !== null && issue.fields.Assignee === null &&
    (((issue.isChanged('Subsystem') || issue.isChanged('project') && issue.isReported) ||
        issue.becomesReported) {
    issue.fields.Assignee = issue.fields.Subsystem.owner
}
""")
@get:ApiVisualAttributes("{\"receiver\":{\"hidden\":true}}")
val XdIssue.becomesReported: Boolean
    get() {
        return becomesReported
    }

@get:ApiMethod(scopes = [ApiScope.WORKFLOW])
@get:ApiDoc(
    """
If the issue is already reported or becomes reported in the current transaction, this property is `true`. To apply changes to an issue draft, use `!issue.isReported`.
@example
issue.links['depends on'].forEach(function(dep) {
  if (dep.isReported) {
    assert(dep.State.resolved, 'The issue has unresolved dependencies and thus cannot be set Fixed!');
  }
});
"""
)
/**
 * Delegates to the isReported() function, so per the API doc above it also counts issues that
 * become reported in this transaction.
 */
val XdIssue.isReported: Boolean
    get() {
        return isReported()
    }

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiJsDocIgnore
fun XdIssue.createCopy(): XdIssue {
    val reporter = loggedInUser

    // The permission check runs before anything is created, so a denied user gets a LogicException
    // and no issue is written.
    if (!security.hasPermission(reporter, Permission.CREATE_ISSUE, project)) {
        throw LogicException("You are not permitted to create issue.")
    }

    // Inside the rule-engine-disabled block, the copy is built with a closure that receives the
    // source issue. It is then flushed, the "issueCopiedFromWorkflow" event is logged, and the
    // copy is returned as the block's result.
    return runWith(ruleEngineDisabled) {
        val createdCopy = XdIssue.new(reporter, project, false, IssueExtensionsCreateCopyCreatedCopyClosure1x1(this))
        flush()
        statisticsService.logServerEvent(ServiceLocator.getBean("issueCopiedFromWorkflow") as StatisticsProvider)
        createdCopy
    }
}

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@Suppress("unused")
@ApiJsDocIgnore
fun XdIssue.createDraftCopy(): XdIssue {
    val reporter = loggedInUser

    if (!security.hasPermission(reporter, Permission.CREATE_ISSUE, project)) {
        throw LogicException("You are not permitted to create issue.")
    }

    return runWith(ruleEngineDisabled) {
        // The draft comes from DraftsProvider for the current user rather than from XdIssue.new.
        val createdCopy = DraftsProvider(reporter).getNewDraft(project)
        copyProperties(this, createdCopy)
        // This assignment must follow copyProperties, which overwrites draftOwner with the
        // source's owner. Setting it afterwards leaves the current user as owner of the draft
        // copy.
        createdCopy.draftOwner = reporter
        flush()
        statisticsService.logServerEvent(ServiceLocator.getBean("issueCopiedFromWorkflow") as StatisticsProvider)
        createdCopy
    }
}

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc(
    """
Finds an issue by its visible ID.
@example
var myIssue = entities.Issue.findById("NP-15971");
"""
)
@ApiDocReturns("The issue that is assigned the specified ID.")
fun XdIssue.Companion.findById(
    @ApiDoc("The issue ID.") id: String?
): XdIssue? {
    // Visible IDs such as "NP-15971" are resolved entirely by issueByIdProvider.
    return issueByIdProvider.getIssueById(id)
}

/**
 * Adds into the target's collections rather than replacing them, so tags, groups, users and
 * attachments already on the target stay.
 */
internal fun copyProperties(from: XdIssue, to: XdIssue) {
    to.summary = from.summary
    to.description = from.description
    to.usesMarkdown = from.usesMarkdown
    val starName = starService.getStarName()
    // Tags named like the star tag from starService are skipped; all other tags of the source are
    // added.
    to.tags.addAll(from.tags.filter { it.name ne starName })
    to.permittedGroup.addAll(from.permittedGroup)
    to.permittedUser.addAll(from.permittedUser)
    issueLinkPrototypeService.copyIssueLinksTo(from, to)
    // Each source attachment is cloned with the target passed in, and the clone is added to the
    // target, leaving the source's attachments in place.
    from.attachments.asSequence().forEach {
        to.attachments.add(it.clone(to))
    }
    to.draftOwner = from.draftOwner
    // Copy handlers run last, so they see the target with all the properties above already set.
    issueCopyHandlers.handle(from, to)
}


@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc(
    """
Adds a comment to the issue.
Makes `issue.comments.isChanged` return `true` for the current transaction.
"""
)
@ApiDocReturns("A newly created comment.")
@ApiJsAcceptsJson
fun XdIssue.addComment(
    @ApiDoc("The text to add to the issue as a comment.") text: String,
    @ApiDoc("The author of the comment.") @ApiJsOptional author: XdUser = loggedInUser
): XdIssueComment? {
    // Drafts never get comments: a warning naming the draft owner's login is logged and null is
    // returned, which is why the return type is nullable.
    if (isDraft) {
        logger.warn("Tried to add comment to draft of user ${draftOwner?.login}")
        return null
    }

    // New comments are always marked as Markdown, whatever the issue's own usesMarkdown value is.
    return XdIssueComment.new(text, this, author).apply {
        usesMarkdown = true
    }
}

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiJsIgnore
fun XdIssue.addComment(text: String): XdIssueComment? {
    return addComment(text, loggedInUser)
}

@get:ApiMethod(scopes = [ApiScope.WORKFLOW])
@get:ApiDoc(
    """The absolute URL that points to the issue.
@example
user.notify('Issue is overdue', 'Please, look at the issue: ' + issue.url);
"""
)
/**
 * Computed on every read from getUrl(false).
 */
val XdIssue.url: String
    get() = getUrl(false)


@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiJsIgnore
fun XdIssue.Companion.search(
    folder: XdIssueFolder?, query: Map<String, Any>
): Iterable<XdIssue> {
    // Uses the logged-in user if there is one; with nobody logged in, the null check in the
    // overload below yields an empty result.
    return search(folder, query, loggedInUserOrNull)
}

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiJsDocIgnore
fun XdIssue.Companion.search(
    folder: XdIssueFolder?, query: Map<String, Any>, user: XdUser?
): Iterable<XdIssue> {
    if (user == null) return listOf()

    // Takes the "query" entry only if it is a String; a missing or non-String value falls back to
    // empty text instead of failing.
    val issuesQuery = query["query"] as? String ?: ""
    val extensionPropertiesQuery = query["extensionPropertiesQuery"]

    val queryResult = try {
        // The temporary principal covers building, securing, sorting and ordering. The finally
        // block removes it even if any of these throws, so it does not stay set for later code.
        principalManager.setTemporaryServerPrincipal(user)

        val requestBuilder = requestBuilderFactory.newRequestBuilder(issuesQuery, folder, user)
        val result = requestBuilder.secure().sort().issues()
        // With a folder, the custom order from hierarchyRootsOrderProvider is applied to the raw
        // entity iterable and wrapped back into an XdIssue query. Without a folder, the secured
        // and sorted result is used as is.
        if (folder != null) {
            hierarchyRootsOrderProvider.getOrderedIssuesProvider(folder)
                ?.applyCustomOrder(result.entityIterable, null).asQuery(XdIssue)
        } else {
            result
        }
    } finally {
        principalManager.unsetTemporaryServerPrincipal()
    }

    // With no extension query, the text-query result is returned directly.
    if (extensionPropertiesQuery == null) {
        return queryResult.asIterable()
    }

    // Any value other than a Map throws IllegalArgumentException; the unchecked cast below then
    // treats its keys as strings.
    extensionPropertiesQuery as? Map<*, *> ?: throw IllegalArgumentException("Incorrect extensionPropertiesQuery format")

    val extensionQueryResult = extensionPropertiesSearchService
        .search(XdIssue.entityType, extensionPropertiesQuery as Map<String, Any?>)

    // Only issues matching both searches are returned. For example, text results A and B and
    // property results B and C give just B.
    return extensionQueryResult.intersect(queryResult).asIterable() as Iterable<XdIssue>
}

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("Checks whether the issue is accessible by specified user.")
@ApiDocReturns("If the issue is accessible for the user, returns 'true'.")
fun XdIssue.isVisibleTo(@ApiDoc("The user to check.") user: XdUser?): Boolean =
    user != null && !user.banned && issueSecurity.canReadIgnoreDraft(this, user)

@get:ApiMethod(scopes = [ApiScope.WORKFLOW])
@get:ApiDoc(
    """
The issue ID.
@example
user.notify('Issue is overdue', 'Please, look at the issue: ' + issue.id);
"""
)
/**
 * Returns idReadable, the readable ID shown in the example, rather than the entity's internal id.
 */
val XdIssue.id: String
    get() {
        return idReadable
    }
