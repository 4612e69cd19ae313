// Stand-in for the host server's user and group fields (jetbrains.charisma.customfields.complex.user): the field types
// whose values are users (from the field's user bundle) or user groups, and the user bundle.
package jetbrains.charisma.customfields.complex.user

import jetbrains.charisma.customfields.complex.common.EntityCustomFieldType
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdGroupProjectCustomField
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.XdUserProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdLink0_N

/** The users a user field may take: the users added one by one and the members of the groups added. */
class XdUserBundle(entity: Entity) : XdBundle(entity) {
    companion object : XdNaturalEntityType<XdUserBundle>("UserBundle", TransientStoreContainer)

    val individuals: XdMutableQuery<XdUser> by xdLink0_N(XdUser)

    val groups: XdMutableQuery<XdUserGroup> by xdLink0_N(XdUserGroup)

    val aggregatedUsers: XdQuery<XdUser>
        get() = (individuals.asSequence() + groups.asSequence().flatMap { it.aggregatedUsers.asSequence() })
            .map { it.entity }.distinct().toList().asQuery(XdUser)

}

/** A field type whose values are users. */
open class UserFieldType(name: String, multiValue: Boolean) :
    EntityCustomFieldType<XdUserProjectCustomField, XdUser>(name, XdUser.entityType, multiValue, if (multiValue) "user (multiple)" else "user") {

    override fun createProjectCustomField(prototype: XdCustomFieldPrototype, project: XdProject): XdProjectCustomField =
        XdUserProjectCustomField.new {
            this.prototype = prototype
            this.project = project
            this.bundle = XdUserBundle.new { this.name = "${prototype.name} (${project.shortName})" }
        }
}

val singleUserFieldType = UserFieldType("user[1]", false)

val multiUserFieldType = UserFieldType("user[*]", true)

/** A field type whose values are user groups. */
open class GroupFieldType(name: String, multiValue: Boolean) :
    EntityCustomFieldType<XdGroupProjectCustomField, XdUserGroup>(name, XdUserGroup.entityType, multiValue, if (multiValue) "group (multiple)" else "group") {

    override fun createProjectCustomField(prototype: XdCustomFieldPrototype, project: XdProject): XdProjectCustomField =
        XdGroupProjectCustomField.new {
            this.prototype = prototype
            this.project = project
        }
}

val singleGroupFieldType = GroupFieldType("group[1]", false)

val multiGroupFieldType = GroupFieldType("group[*]", true)
