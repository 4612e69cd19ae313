// Stand-in for the host REST framework's (gaprest) localized errors: the message is the localizer's text for the key.
package jetbrains.youtrack.gaprest.exception

import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException
import jetbrains.youtrack.core.l10n.localizer

private fun localized(key: String, arguments: Array<out Any?>): String =
    localizer.localizedMsg(key, *arguments.map { it ?: "" }.toTypedArray())

class LocalizedBadRequestException(key: String, vararg arguments: Any?) : BadRequestException(localized(key, arguments))

class LocalizedForbiddenException(key: String, vararg arguments: Any?) : ForbiddenException(localized(key, arguments))

/** A bad value of the field [field] of the entity class; the message is the localized [key], or [error] without one. */
class LocalizedFieldException(val field: String, val entityClass: Class<*>, error: String, key: String?, vararg arguments: Any?) :
    BadRequestException(key?.let { localized(it, arguments) } ?: error)

/** The message for a required field that is missing. */
fun fieldRequiredError(entityClass: Class<*>, field: String): String = "'$field' is required for ${entityClass.simpleName}"
