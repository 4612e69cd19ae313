package jetbrains.youtrack.scripts.model

/**
 * Miscellaneous object representing an erroneous entity.
 *
 * @param e [Exception] describing the error.
 */
internal class ErroneousObject(val e: Exception, fqName: String) : MiscellaneousObject(fqName) {
  /**
   * Short type name reported for objects that failed with an exception.
   */
  override val shortTypeName = "error"
}
