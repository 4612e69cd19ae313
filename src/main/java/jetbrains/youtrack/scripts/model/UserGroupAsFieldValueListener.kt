/*
 * Spring service that sets up CommonFieldValueListener for user groups, passing the group name
 * property and a supplier of all group-typed project custom fields.
 */
package jetbrains.youtrack.scripts.model

import jetbrains.charisma.customfields.persistence.XdGroupProjectCustomField
import jetbrains.youtrack.core.persistent.user.XdUserGroup

import org.springframework.stereotype.Service

@Service
class UserGroupAsFieldValueListener:
        CommonFieldValueListener<XdUserGroup>(
                XdUserGroup,
                XdUserGroup::name,
                { XdGroupProjectCustomField.all() }
        )
