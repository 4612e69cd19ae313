// Stand-in for the Hub REST data of a widget (jetbrains.jetpass.rest.dto.WidgetJSON): its key and its manifest (JSON).
package jetbrains.jetpass.rest.dto

open class WidgetJSON(var key: String? = null, var manifest: String? = null)
