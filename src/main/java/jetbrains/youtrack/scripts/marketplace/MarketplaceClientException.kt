/*
 * An unchecked exception that carries only a message and no cause.
 */
package jetbrains.youtrack.scripts.marketplace

class MarketplaceClientException(message: String) : RuntimeException(message)
