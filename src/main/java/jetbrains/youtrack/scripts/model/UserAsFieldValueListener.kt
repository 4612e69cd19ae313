/*
 * Listener for users as custom field values, keyed by login. It matches the user project custom
 * fields whose bundle's aggregated users contain the user.
 */
package jetbrains.youtrack.scripts.model

import jetbrains.charisma.customfields.persistence.XdUserProjectCustomField
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.query.filter
import org.springframework.stereotype.Service

@Service
class UserAsFieldValueListener :
        CommonFieldValueListener<XdUser>(XdUser, XdUser::login, { user -> XdUserProjectCustomField.filter { projectCustomField ->
            contains(projectCustomField.bundle.aggregatedUsers, user)
        } })
