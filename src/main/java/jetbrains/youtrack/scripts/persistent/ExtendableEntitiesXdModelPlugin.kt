package jetbrains.youtrack.scripts.persistent

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdIssueLinkPrototype

import kotlin.reflect.KProperty1

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModelPlugin

/**
 * Automatically creates all necessary associations in order to make a DB entity "pluggable" i.e. capable to have
 * temporary
 * data bound to it
 */
class ExtendableEntitiesXdModelPlugin : XdModelPlugin {
    /**
     * Each property listed here is registered as a type extension, which gives that entity type
     * its pluggedDatas association. Entity types left out of this list get none. A new list is
     * built on every read.
     */
    override val typeExtensions: List<KProperty1<out XdEntity, Any?>>
        get() = listOf(
                XdIssue::pluggedDatas,
                XdIssueComment::pluggedDatas,
                XdIssueAttachment::pluggedDatas,
                XdCustomFieldPrototype::pluggedDatas,
                XdIssueLinkPrototype::pluggedDatas,
                XdProject::pluggedDatas
        )
}
