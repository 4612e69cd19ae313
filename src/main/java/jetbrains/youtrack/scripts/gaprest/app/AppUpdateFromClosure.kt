/*
 * Holds a mutable reference to App's pluggableObjects collection, whose element type is non-null
 * PluggableObject.
 */
package jetbrains.youtrack.scripts.gaprest.app

import jetbrains.youtrack.scripts.gaprest.PluggableObject

import kotlin.reflect.KMutableProperty1

internal val AppUpdateFromClosure: KMutableProperty1<App, Collection<PluggableObject>> = App::pluggableObjects
