/*
 * Holds a mutable reference to App's non-null name property.
 */
package jetbrains.youtrack.scripts.gaprest.app

import kotlin.reflect.KMutableProperty1

internal val AppProvidesCustomIdClosure2: KMutableProperty1<App, String> = App::name
