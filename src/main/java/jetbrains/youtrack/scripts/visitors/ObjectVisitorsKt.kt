/*
 * Gives global access to the registry bean through the service locator.
 */
@file:JvmName("ObjectVisitorsKt")

package jetbrains.youtrack.scripts.visitors

import jetbrains.youtrack.spring.runtime.ServiceLocator

val objectVisitors: ObjectVisitors
    get() = ServiceLocator.getBean("objectVisitors") as ObjectVisitors
