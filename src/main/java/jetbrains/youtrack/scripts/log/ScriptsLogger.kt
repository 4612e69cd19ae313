/*
 * Shared logger under the category jetbrains.youtrack.scripts for code in these packages.
 */
package jetbrains.youtrack.scripts.log

import mu.KLogging

val scriptsLogger = KLogging().logger("jetbrains.youtrack.scripts")
