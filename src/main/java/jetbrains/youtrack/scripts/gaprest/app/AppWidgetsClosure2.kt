/*
 * Holds a property reference to Widget's app property, with its type inferred.
 */
package jetbrains.youtrack.scripts.gaprest.app

internal val AppWidgetsClosure2 = Widget::app
