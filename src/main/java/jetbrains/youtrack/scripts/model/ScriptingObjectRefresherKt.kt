/*
 * Fetches the refresher bean by name from the service locator on every access.
 */
package jetbrains.youtrack.scripts.model

import jetbrains.youtrack.spring.runtime.ServiceLocator

internal val scriptingObjectRefresher: ScriptingObjectRefresher
    get() = ServiceLocator.getBean("scriptingObjectRefresher") as ScriptingObjectRefresher
