/*
 * Holds a read-only reference to App's nullable globalConfig property.
 */
package jetbrains.youtrack.scripts.gaprest.app

import kotlin.reflect.KProperty1

internal val AppUpdateFromClosure3: KProperty1<App, AppConfiguration?> = App::globalConfig
