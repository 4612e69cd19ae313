// Stand-in for the host server's knowledge base articles (jetbrains.youtrack.core.persistent.article): entities of
// the in-memory store with the fields the module reads and writes.
package jetbrains.youtrack.core.persistent.article

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.annotations.Access
import jetbrains.youtrack.core.annotations.ApiClass
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiProperty
import jetbrains.youtrack.core.annotations.ApiPropertyAccess
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdNaturalEntityType
import jetbrains.youtrack.persistent.XdIssueTag
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdStringProp

/** An article or an article draft. */
@ApiClass
@ApiDoc("An article or an article draft of a project's knowledge base.")
abstract class XdBaseArticle(entity: Entity) : XdProjectDocument(entity) {
    companion object : XdNaturalEntityType<XdBaseArticle>("BaseArticle", TransientStoreContainer)

    @ApiProperty(access = [ApiPropertyAccess(scope = ApiScope.WORKFLOW, access = Access.R)])
    override var project: XdProject? by xdLink0_1(XdProject, onTargetDelete = OnDeletePolicy.CASCADE)

    var reporter: XdUser? by xdLink0_1(XdUser)

    @ApiProperty(access = [ApiPropertyAccess(scope = ApiScope.WORKFLOW, access = Access.RW)])
    var summary: String? by xdStringProp()

    @ApiProperty(access = [ApiPropertyAccess(scope = ApiScope.WORKFLOW, access = Access.RW)])
    var content: String? by xdBlobStringProp()

    /** The tags the article is tagged with. */
    val tags: XdMutableQuery<XdIssueTag> by xdLink0_N(XdIssueTag)
}

@ApiClass
@ApiDoc("An article of a project's knowledge base.")
class XdArticle(entity: Entity) : XdBaseArticle(entity) {
    companion object : XdNaturalEntityType<XdArticle>("Article", TransientStoreContainer)

    /** The number of the article in its project. */
    var numberInProject: Long by xdLongProp()

    var deleted: Boolean by xdBooleanProp()

    val idReadable: String get() = "${project?.shortName ?: "KB"}-A-$numberInProject"

    /** A new article takes the next number among the articles of its project. */
    override fun beforeFlush() {
        if (numberInProject == 0L) {
            val project = project ?: return
            numberInProject = 1 + XdArticle.filter { it.project eq project }.asSequence().maxOf { it.numberInProject }
        }
    }
}
