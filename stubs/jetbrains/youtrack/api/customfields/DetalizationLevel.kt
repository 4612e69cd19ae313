// Stand-in for the host server's custom field API (jetbrains.youtrack.api.customfields.DetalizationLevel): how much of a
// field value a renderer shows.
package jetbrains.youtrack.api.customfields

enum class DetalizationLevel {
    PRIMITIVE,
    SHORT,
    FULL
}
