/*
 * Looks up the yDataLoader bean from the Spring service locator anew on every read.
 */
package jetbrains.youtrack.scripts.gaprest

import jetbrains.youtrack.scripts.ydata.YDataLoader
import jetbrains.youtrack.spring.runtime.ServiceLocator

val yDataLoader: YDataLoader
    get() = ServiceLocator.getBean("yDataLoader") as YDataLoader
