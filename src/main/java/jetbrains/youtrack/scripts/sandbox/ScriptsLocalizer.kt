/*
 * Lets scripts look up localized messages by id with optional arguments. When the id is not a
 * known localization key, it falls back to plain parameter substitution.
 */
package jetbrains.youtrack.scripts.sandbox

import jetbrains.youtrack.core.annotations.PluginSandbox
import jetbrains.youtrack.core.l10n.localizer
import kotlin.jvm.JvmStatic
import mu.KLogging

class ScriptsLocalizer {
    companion object : KLogging() {

        @PluginSandbox
        @JvmStatic
        fun localize(messageId: String, vararg params: Any): String = getMessage(messageId, params.asList())

        @PluginSandbox
        @JvmStatic
        fun getMessage(messageId: String, params: List<Any>?): String {
            // Brackets are stripped, so "[msg.id]" and "msg.id" name the same message.
            val actualId = messageId.replace("[", "").replace("]", "")
            // Null arguments are dropped, which shifts later arguments to lower positions.
            val args = (params ?: emptyList()).filterNotNull().toTypedArray()

            // An unknown id is itself treated as the text into which the arguments are
            // substituted.
            return if (localizer.isValidLocalizationId(actualId)) {
                if (args.isEmpty()) localizer.localizedMsg(actualId) else localizer.localizedMsg(actualId, *args)
            } else {
                localizer.substituteParams(actualId, *args)
            }
        }
    }
}
