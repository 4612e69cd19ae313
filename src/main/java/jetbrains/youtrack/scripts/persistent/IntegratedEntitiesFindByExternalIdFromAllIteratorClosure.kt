/*
 * A singleton mutable reference to XdExternalReference.configuration. get returns the receiver's
 * configuration, and set assigns one after casting the value to XdAbstractPluginConfiguration;
 * other values fail the cast.
 */
package jetbrains.youtrack.scripts.persistent

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object IntegratedEntitiesFindByExternalIdFromAllIteratorClosure : MutablePropertyReference1Impl(XdExternalReference::class.java, "configuration", "getConfiguration()Ljetbrains/youtrack/scripts/persistent/XdAbstractPluginConfiguration;", 0) {
  override fun get(`$this`: Any?): Any? = (`$this` as XdExternalReference).configuration
  override fun set(`$this`: Any?, value: Any?) { (`$this` as XdExternalReference).configuration = value as XdAbstractPluginConfiguration }

}
