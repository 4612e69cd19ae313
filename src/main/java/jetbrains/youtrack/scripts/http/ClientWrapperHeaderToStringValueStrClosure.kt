package jetbrains.youtrack.scripts.http

// Masks everything after the last '=' of a header value
internal object ClientWrapperHeaderToStringValueStrClosure : (String) -> CharSequence {
  /**
   * With no '=' the whole value is replaced, so "abc" becomes "***".
   */
  override fun invoke(value: String): CharSequence = value.replaceAfterLast("=", "***", "***")
}
