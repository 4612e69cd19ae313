// Stand-in for the host server's projects and issues (jetbrains.youtrack.core.persistent.issue): entities of the
// in-memory store with the fields the module reads and writes, and the handlers called when an issue is copied.
package jetbrains.youtrack.core.persistent.issue

import jetbrains.youtrack.core.annotations.Access
import jetbrains.youtrack.core.annotations.ApiClass
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiProperty
import jetbrains.youtrack.core.annotations.ApiPropertyAccess
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdIssueTag
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdNullableLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import mu.KLogger
import mu.KotlinLogging
import org.reflections.Reflections
import org.springframework.stereotype.Component
import org.springframework.stereotype.Service
import java.beans.Introspector
import java.lang.reflect.Modifier

/** The link from an entity to the containers of the data the apps attach to it (see the module's PluginDataModelRegistrar). */
internal const val PLUGGED_DATA_LINK = "pluggedDataContainers"

@ApiClass
@ApiDoc("A project.")
class XdProject(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProject>("Project", TransientStoreContainer) {
        fun findByKey(key: String): XdProject? = XdProject.filter { it.shortName eq key }.firstOrNull()
    }

    @ApiProperty(access = [ApiPropertyAccess(scope = ApiScope.WORKFLOW, access = Access.RW)])
    var name: String by xdRequiredStringProp(unique = true)

    /** The key of the project, the prefix of the ids of its issues. */
    @ApiProperty(access = [ApiPropertyAccess(scope = ApiScope.WORKFLOW, access = Access.R)])
    var shortName: String by xdRequiredStringProp(unique = true)

    @ApiProperty(access = [ApiPropertyAccess(scope = ApiScope.WORKFLOW, access = Access.RW)])
    var description: String? by xdBlobStringProp()

    private var lastIssueNumber: Long by xdLongProp()

    /** The containers of the data the apps attach to the project. */
    val pluggedDatas: EntityIterable get() = entity.getLinks(PLUGGED_DATA_LINK)

    /** The number the next issue of the project gets. */
    fun nextIssueNumber(): Long = (lastIssueNumber + 1).also { lastIssueNumber = it }

    override fun toString() = "Project $shortName"
}

@ApiClass
@ApiDoc("An issue of a project.")
class XdIssue(entity: Entity) : XdProjectDocument(entity) {
    companion object : XdNaturalEntityType<XdIssue>("Issue", TransientStoreContainer) {
        val securityLogger: KLogger = KotlinLogging.logger("jetbrains.youtrack.security")

        /** A new issue of [reporter] in [project]; a draft when [isDraft]. */
        fun new(reporter: XdUser, project: XdProject, isDraft: Boolean = false, init: XdIssue.() -> Unit = {}): XdIssue = new {
            this.reporter = reporter
            this.project = project
            this.isDraft = isDraft
            this.created = System.currentTimeMillis()
            init()
        }
    }

    @ApiProperty(access = [ApiPropertyAccess(scope = ApiScope.WORKFLOW, access = Access.R)])
    override var project: XdProject by xdLink1(XdProject, onTargetDelete = OnDeletePolicy.CASCADE)

    @ApiProperty(access = [ApiPropertyAccess(scope = ApiScope.WORKFLOW, access = Access.R)])
    var reporter: XdUser? by xdLink0_1(XdUser)

    @ApiProperty(access = [ApiPropertyAccess(scope = ApiScope.WORKFLOW, access = Access.R)])
    var numberInProject: Long by xdLongProp()

    @ApiProperty(access = [ApiPropertyAccess(scope = ApiScope.WORKFLOW, access = Access.RW)])
    var summary: String? by xdStringProp()

    @ApiProperty(access = [ApiPropertyAccess(scope = ApiScope.WORKFLOW, access = Access.RW)])
    var description: String? by xdBlobStringProp()

    var usesMarkdown: Boolean by xdBooleanProp()

    @ApiProperty(access = [ApiPropertyAccess(scope = ApiScope.WORKFLOW, access = Access.R)])
    var created: Long by xdLongProp()

    /** When the issue was resolved; null while it is unresolved. */
    @ApiProperty(access = [ApiPropertyAccess(scope = ApiScope.WORKFLOW, access = Access.R)])
    var resolved: Long? by xdNullableLongProp()

    var deleted: Boolean by xdBooleanProp()

    var isDraft: Boolean by xdBooleanProp()

    private var draftOwnerLink: XdUser? by xdLink0_1(XdUser, "draftOwner")

    /** The user whose draft the issue is; an issue is a draft while it has one. */
    var draftOwner: XdUser?
        get() = draftOwnerLink
        set(value) {
            draftOwnerLink = value
            isDraft = value != null
        }

    /** Zero, or the local id (plus one) of the root issue of the duplicates the issue belongs to. */
    var duplicateCluster: Long by xdLongProp()

    /** The groups the issue is visible to; empty when it is visible to all who can read the project. */
    val permittedGroup: XdMutableQuery<XdUserGroup> by xdLink0_N(XdUserGroup::securedIssues)

    /** The users the issue is visible to, besides [permittedGroup]. */
    val permittedUser: XdMutableQuery<XdUser> by xdLink0_N(XdUser)

    /** The containers of the data the apps attach to the issue. */
    val pluggedDatas: EntityIterable get() = entity.getLinks(PLUGGED_DATA_LINK)

    val comments: XdMutableQuery<XdIssueComment> by xdChildren0_N(XdIssueComment::issue)

    val attachments: XdMutableQuery<XdIssueAttachment> by xdChildren0_N(XdIssueAttachment::issue)

    /** The tags the issue is tagged with. */
    val tags: XdMutableQuery<XdIssueTag> by xdLink0_N(XdIssueTag)

    /** The users who voted for the issue. */
    val voters: XdMutableQuery<XdUser> by xdLink0_N(XdUser)

    val idReadable: String get() = "${project.shortName}-$numberInProject"

    /** The address of the issue page: the path alone when [relative], the absolute URL otherwise. */
    fun getUrl(relative: Boolean): String {
        val path = "/issue/$idReadable"
        return if (relative) path else jetbrains.charisma.service.locationService.getAbsoluteUrl(path)
    }

    val isResolved: Boolean get() = resolved != null

    fun isReported(): Boolean = !isDraft

    /** Whether the issue is reported in the current transaction. */
    val becomesReported: Boolean get() = isReported() && (isNew || hasChanges(XdIssue::isDraft))

    /** Sets up a new issue: its reporter (the current user when none is given), number and creation time. */
    fun doInit(reporter: XdUser?) {
        this.reporter = reporter ?: loggedInUser
        if (numberInProject == 0L) numberInProject = project.nextIssueNumber()
        if (created == 0L) created = System.currentTimeMillis()
    }

    override fun toString() = "Issue ${runCatching { idReadable }.getOrDefault(xdId)}"
}

/** A tag or a saved search: a named set of issues of a user, possibly shared with groups. */
abstract class XdIssueFolder(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssueFolder>("IssueFolder", TransientStoreContainer)

    var name: String by xdRequiredStringProp()

    var owner: XdUser? by xdLink0_1(XdUser, onTargetDelete = OnDeletePolicy.CASCADE)

    /** The groups the folder is shared with. */
    val readers: XdMutableQuery<XdUserGroup> by xdLink0_N(XdUserGroup)
}

/** The handlers (Spring beans) called when an issue is copied, so that each copies what it keeps of the issue. */
class IssueCopyHandlers {
    private val handlers: List<jetbrains.charisma.plugin.IssueCopyHandler> by lazy {
        Reflections("jetbrains").getSubTypesOf(jetbrains.charisma.plugin.IssueCopyHandler::class.java)
            .filter { !it.isInterface && !Modifier.isAbstract(it.modifiers) }
            .map { jetbrains.youtrack.spring.runtime.ServiceLocator.getBean(beanName(it)) as jetbrains.charisma.plugin.IssueCopyHandler }
    }

    private fun beanName(beanClass: Class<*>): String =
        beanClass.getAnnotation(Component::class.java)?.value?.takeIf { it.isNotEmpty() }
            ?: beanClass.getAnnotation(Service::class.java)?.value?.takeIf { it.isNotEmpty() }
            ?: Introspector.decapitalize(beanClass.simpleName)

    fun handle(from: XdIssue, to: XdIssue) = handlers.forEach { it.handle(from, to) }
}

val issueCopyHandlers = IssueCopyHandlers()
