package jetbrains.youtrack.scripts.requirement

/**
 * A required method, named by its name.
 */
class MethodRequirement(name: String? = null) : Requirement(name)
