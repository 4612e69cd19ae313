/*
 * Holds a read-only reference to App's nullable id property.
 */
package jetbrains.youtrack.scripts.gaprest.app

import kotlin.reflect.KProperty1

internal val AppProvidesCustomIdClosure: KProperty1<App, String?> = App::id
