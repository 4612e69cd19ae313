package jetbrains.youtrack.scripts.access

/**
 * Access settings of a scripting API class named [typeName]; its [description] replaces the class description when set.
 */
class ClassAccessControl(val typeName: String) {
    var description: String? = null
}
