/*
 * Looks up the script log cache bean by name on each access.
 */
package jetbrains.youtrack.scripts.log

import jetbrains.youtrack.spring.runtime.ServiceLocator

val scriptLogCache: RollingQueueScriptLogCachingAppender
    get() = ServiceLocator.getBean("scriptLogCache") as RollingQueueScriptLogCachingAppender
