/*
 * Runs a block and turns anything it throws into an EvaluationException, logging it and optionally
 * reverting the current transaction first. wrapSpecifically picks the message: a numbered list of
 * causes for constraint validation failures, the hub error message for Ring export failures, or
 * none otherwise. createException then reverts, logs and wraps.
 */
package jetbrains.youtrack.scripts.internals

import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import jetbrains.youtrack.api.ring.RingImporter
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.persistentEntityStore
import jetbrains.youtrack.core.revert
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.scripts.sandbox.EvaluationException
import kotlinx.dnq.session
import kotlinx.dnq.toXd
import mu.KLogger
import org.graalvm.polyglot.PolyglotException

fun <R> withScriptingAndDBExceptionsProcessing(logger: KLogger,
                                               revertTransactionOnFailure: Boolean = false,
                                               block: () -> R): R {
    try {
        return block.invoke()
    } catch (t: Throwable) {
        // Everything thrown, errors included, leaves as an EvaluationException, so callers see one
        // exception type.
        throw wrapSpecifically(logger, revertTransactionOnFailure, t)
    }
}

private fun createException(revertTransactionOnFailure: Boolean, logger: KLogger,
                            t: Throwable, message: String?): Throwable {
    if (revertTransactionOnFailure) {
        revert()
    }
    // A cancelled execution is logged as a warning without a stack trace; every other failure is
    // logged as an error with it, using the built message or else the throwable's own.
    if (t is PolyglotException && t.message == "Execution got cancelled") {
        logger.warn("Script failed with error: Execution got cancelled")
    } else {
        logger.error(t) { "Script failed with error: ${message ?: t.message ?: ""}" }
    }
    return EvaluationException(message, t)
}

/**
 * Yields a suffix such as " (<idReadable>)" for issues or " (<login>)" for users, read in its own
 * transaction; any other type, a missing entity id or a failed lookup yields an empty string.
 */
private fun getAdditionalEntityInfo(logger: KLogger, entityType: String, e: DataIntegrityViolationException) =
    e.entityId?.let {
        try {
            transactional {
                val entity = transientEntityStore.session.getEntity(e.entityId!!)
                when (entityType) {
                    XdIssue.entityType -> " (${(entity.toXd<XdIssue>()).idReadable})"
                    XdUser.entityType -> " (${(entity.toXd<XdUser>()).login})"
                    else -> ""
                }
            }
        } catch (e: Exception) {
            logger.warn(e) { "error trying to get entity information from exception" }
            ""
        }

    }
        ?: ""

private fun wrapSpecifically(logger: KLogger,
                             revertTransactionOnFailure: Boolean,
                             t: Throwable): Throwable = when (t) {
    is ConstraintsValidationException -> {
        // Each cause becomes one line such as "0: Type (suffix): message", or "0: message" when
        // the cause has no field handler; the lines are joined with newlines.
        val errorMessage = t.causes.mapIndexed { index, x ->
            val entityInfo = x.entityFieldHandler?.let {
                val entityType = persistentEntityStore.getEntityType(it.entityId.typeId)
                val additionalEntityInfo = getAdditionalEntityInfo(logger, entityType, x)
                "$entityType$additionalEntityInfo: "
            } ?: ""
            "$index: $entityInfo${x.message}"
        }.joinToString("\n")
        createException(revertTransactionOnFailure, logger, t, errorMessage)
    }
    is RingImporter.ExportFailedException -> createException(revertTransactionOnFailure, logger, t, t.hubErrorMessage)
    else -> createException(revertTransactionOnFailure, logger, t, null)
}
