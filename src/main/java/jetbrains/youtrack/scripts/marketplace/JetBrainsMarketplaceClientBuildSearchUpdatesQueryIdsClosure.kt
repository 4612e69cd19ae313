package jetbrains.youtrack.scripts.marketplace

// Quotes an app xmlId as a GraphQL string literal, escaping backslashes and quotes
internal object JetBrainsMarketplaceClientBuildSearchUpdatesQueryIdsClosure : (String) -> CharSequence {
  override fun invoke(id: String): CharSequence = "\"${id.replace("\\", "\\\\").replace("\"", "\\\"")}\""
}
