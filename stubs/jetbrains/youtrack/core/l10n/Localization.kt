// Stand-in for the host server's localization (jetbrains.youtrack.core.l10n): there are no message bundles, so a
// message is its key with the placeholders {0}, {1}, ... filled by the arguments.
package jetbrains.youtrack.core.l10n

import jetbrains.youtrack.core.LogicException
import java.util.Locale

/** A locale the server can show its messages in. */
class LocaleInfo(val locale: Locale, val name: String)

class Localizer {
    private val placeholder = Regex("\\{(\\d+)}")

    /** The message of [key]: the key itself with its placeholders filled by [args]. */
    fun localizedMsg(key: String, vararg args: Any?): String = substituteParams(key, *args)

    /** Fills the placeholders {0}, {1}, ... of [text] with [args]; placeholders without an argument stay. */
    fun substituteParams(text: String, vararg args: Any?): String = placeholder.replace(text) { match ->
        val index = match.groupValues[1].toInt()
        if (index < args.size) args[index].toString() else match.value
    }

    /** Whether [id] has the form of a message key ("Section.Message_name"). */
    fun isValidLocalizationId(id: String): Boolean = id.contains('.') && id.none { it.isWhitespace() }

    val allLocales: List<LocaleInfo> by lazy {
        Locale.getAvailableLocales()
            .filter { it.language.isNotEmpty() }
            .map { LocaleInfo(it, it.getDisplayName(it)) }
    }
}

val localizer = Localizer()

/** A message key with its arguments, localized when shown; the arguments may also come as one array (the host's Object[] form). */
class LocalizationObject(val id: String, vararg val params: Any?) {
    val localizedMessage: String get() = localizer.localizedMsg(id, *((params.singleOrNull() as? Array<*>) ?: params))

    override fun toString() = localizedMessage
}

/** A logic exception whose message is localized. */
class LocalizedLogicException(val localizationObject: LocalizationObject, cause: Throwable? = null) :
    LogicException(localizationObject.localizedMessage, cause)
