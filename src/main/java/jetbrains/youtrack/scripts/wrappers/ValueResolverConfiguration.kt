/*
 * Registers Spring beans that set up generic resolver factories and field providers for the
 * permitted-group and permitted-user links of issues, comments and attachments, plus a file-size
 * resolver for attachments. Most factories are built with a no-argument constructor and then
 * filled through property setters inside apply, so the bean Spring receives is already configured.
 * The three entity types get parallel sets of beans that differ only in the entity type, the link
 * read from the persistent model, and the text shown to scripts. Bean names are explicit because
 * several beans share a class, so consumers must tell them apart by name.
 */
package jetbrains.youtrack.scripts.wrappers

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.securedAttachments
import jetbrains.youtrack.persistent.securedComments
import jetbrains.youtrack.scripts.access.AccessControlDomain
import jetbrains.youtrack.scripts.wrappers.impl.PermittedGroupFieldProvider
import jetbrains.youtrack.scripts.wrappers.impl.PermittedGroupPropertyValueResolverFactory
import jetbrains.youtrack.scripts.wrappers.impl.PersistentFileSizePropertyValueResolverFactory
import jetbrains.youtrack.scripts.wrappers.impl.RenameFieldPropertyValueResolverFactory
import kotlinx.dnq.util.getDBName
import kotlinx.dnq.util.getEntityType
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * Each bean method runs when Spring builds the context, so entity types and database names are
 * resolved from the persistent model at that point.
 */
@Configuration
class ValueResolverConfiguration {

    /**
     * Ties the attachment entity type to the database name of the group-side link; the issue and
     * comment beans below repeat this pattern with their own secured links.
     */
    @Bean("issueAttachmentPermittedGroupValueResolverFactory")
    fun getIssueAttachmentPermittedGroupValueResolverFactory() =
            PermittedGroupPropertyValueResolverFactory()
                    .apply {
                        typeName = XdIssueAttachment.entityType
                        // The name is resolved against XdUserGroup's entity type rather than the
                        // attachment's, because the link being named is declared on the group
                        // side.
                        propertyOtherEndName = XdUserGroup::securedAttachments.getDBName(XdUserGroup::class.getEntityType())
                    }

    @Bean("issuePermittedGroupValueResolverFactory")
    fun getIssuePermittedGroupValueResolverFactory() =
            PermittedGroupPropertyValueResolverFactory()
                    .apply {
                        typeName = XdIssue.entityType
                        propertyOtherEndName = XdUserGroup::securedIssues.getDBName(XdUserGroup::class.getEntityType())
                    }

    @Bean("issueCommentPermittedGroupValueResolverFactory")
    fun getIssueCommentPermittedGroupValueResolverFactory() =
            PermittedGroupPropertyValueResolverFactory()
                    .apply {
                        typeName = XdIssueComment.entityType
                        propertyOtherEndName = XdUserGroup::securedComments.getDBName(XdUserGroup::class.getEntityType())
                    }

    /**
     * Pairs the stored name of a link with the name scripts see. Here the singular permittedGroup
     * link is paired with the plural permittedGroups property, and the same pattern follows for
     * comments and attachments.
     */
    @Bean("renameIssuePermittedGroupValueResolverFactory")
    fun getRenameIssuePermittedGroupValueResolverFactory() =
            RenameFieldPropertyValueResolverFactory()
                    .apply {
                        associationName = XdIssue::permittedGroup.getDBName(XdIssue::class.getEntityType())
                        propertyName = "permittedGroups"
                        typeName = XdIssue.entityType
                    }

    @Bean("renameIssueCommentPermittedGroupValueResolverFactory")
    fun getRenameIssueCommentPermittedGroupValueResolverFactory() =
            RenameFieldPropertyValueResolverFactory()
                    .apply {
                        associationName = XdIssueComment::permittedGroup.getDBName(XdIssueComment::class.getEntityType())
                        propertyName = "permittedGroups"
                        typeName = XdIssueComment.entityType
                    }

    @Bean("renameIssueAttachmentPermittedGroupValueResolverFactory")
    fun getRenameIssueAttachmentPermittedGroupValueResolverFactory() =
            RenameFieldPropertyValueResolverFactory()
                    .apply {
                        associationName = XdIssueAttachment::permittedGroup.getDBName(XdIssueAttachment::class.getEntityType())
                        propertyName = "permittedGroups"
                        typeName = XdIssueAttachment.entityType
                    }

    /**
     * Same pairing for the permittedUser link, exposed as permittedUsers; these three user beans
     * mirror the three group beans above.
     */
    @Bean("renameIssueCommentPermittedUserValueResolverFactory")
    fun getRenameIssueCommentPermittedUserValueResolverFactory() =
        RenameFieldPropertyValueResolverFactory()
            .apply {
                associationName = XdIssueComment::permittedUser.getDBName(XdIssueComment::class.getEntityType())
                propertyName = "permittedUsers"
                typeName = XdIssueComment.entityType
            }

    @Bean("renameIssueAttachmentPermittedUserValueResolverFactory")
    fun getRenameIssueAttachmentPermittedUserValueResolverFactory() =
        RenameFieldPropertyValueResolverFactory()
            .apply {
                associationName = XdIssueAttachment::permittedUser.getDBName(XdIssueAttachment::class.getEntityType())
                propertyName = "permittedUsers"
                typeName = XdIssueAttachment.entityType
            }

    @Bean("renameIssuePermittedUserValueResolverFactory")
    fun getRenameIssuePermittedUserValueResolverFactory() =
        RenameFieldPropertyValueResolverFactory()
            .apply {
                associationName = XdIssue::permittedUser.getDBName(XdIssue::class.getEntityType())
                propertyName = "permittedUsers"
                typeName = XdIssue.entityType
            }



    /**
     * Describes the singular permittedGroup property to scripts, with its value typed as a user
     * group; the comment and issue providers below differ only in entity type and description.
     */
    @Bean("issueAttachmentPermittedGroupFieldProvider")
    fun getIssueAttachmentPermittedGroupFieldProvider() =
            PermittedGroupFieldProvider()
                    .apply {
                        typeName = XdIssueAttachment.entityType
                        propertyName = "permittedGroup"
                        valueTypeName = XdUserGroup.entityType
                        description = "The group for which the attachment is visible when the visibility is restricted to a single group."
                        // The map has one entry, for the workflow domain, set to false; other
                        // domains get no entry here.
                        access = mapOf(
                                AccessControlDomain.WORKFLOW to false
                        )
                    }

    @Bean("issueCommentPermittedGroupFieldProvider")
    fun getIssueCommentPermittedGroupFieldProvider() =
            PermittedGroupFieldProvider()
                    .apply {
                        typeName = XdIssueComment.entityType
                        propertyName = "permittedGroup"
                        valueTypeName = XdUserGroup.entityType
                        description = "A group who's members are allowed to access the comment."
                        access = mapOf(
                                AccessControlDomain.WORKFLOW to false
                        )
                    }

    @Bean("issuePermittedGroupFieldProvider")
    fun getIssuePermittedGroupFieldProvider() =
            PermittedGroupFieldProvider()
                    .apply {
                        typeName = XdIssue.entityType
                        propertyName = "permittedGroup"
                        valueTypeName = XdUserGroup.entityType
                        description = "The user group for which the issue is visible. If the property contains a null value, the issue is visible to the All Users group."
                        access = mapOf(
                                AccessControlDomain.WORKFLOW to false
                        )
                    }

    /**
     * Unlike the other beans, this factory takes its entity type through the constructor rather
     * than a setter, and only attachments get a size resolver in this configuration.
     */
    @Bean("issueAttachmentSizeValueResolverFactory")
    fun getIssueAttachmentSizeValueResolverFactory() =
            PersistentFileSizePropertyValueResolverFactory(XdIssueAttachment.entityType)
}
