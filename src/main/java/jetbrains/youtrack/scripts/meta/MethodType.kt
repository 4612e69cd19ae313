package jetbrains.youtrack.scripts.meta

/**
 * Kind of a scripting API method: called on an entity, on the entity type, or creating a new entity.
 */
enum class MethodType(private val desc: String) {
    INSTANCE("instance method"),
    STATIC("static method"),
    CONSTRUCTOR("constructor");

    fun description(): String = desc
}
