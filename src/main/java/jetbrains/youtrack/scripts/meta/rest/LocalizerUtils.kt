/*
 * Resolves a message key to its localized text through the shared localizer.
 */
package jetbrains.youtrack.scripts.meta.rest

import jetbrains.youtrack.core.l10n.localizer

fun getLocalizedString(key: String): String = localizer.localizedMsg(key)
