/*
 * Base for global problems whose message is a localized text built from a fixed key and the
 * parameters given at construction.
 */
package jetbrains.youtrack.scripts.checker.problem

import jetbrains.youtrack.core.l10n.localizer

abstract class SimpleValidationProblem(private val messageKey: String, private vararg val messageParams: String) : ValidationProblem() {

    override val message: String
        get() = localizer.localizedMsg(messageKey, *messageParams)
    override val global: Boolean = true
}
