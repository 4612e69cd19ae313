// Stand-in for the host server's localization API (jetbrains.youtrack.api.l10n): a container of message keys, and the
// localizer, which gives back the message key with its arguments filled in ({0}, {1}, ...).
package jetbrains.youtrack.api.l10n

import java.text.MessageFormat

interface LocalizationMessagesContainer

class Localizer {
    fun localizedMsg(key: String, vararg args: Any?): String =
        if (args.isEmpty()) key else MessageFormat(key.replace("'", "''")).format(args)
}

val localizer = Localizer()
