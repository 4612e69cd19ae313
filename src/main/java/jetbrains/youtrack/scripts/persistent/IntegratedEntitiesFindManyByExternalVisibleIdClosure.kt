/*
 * A singleton mutable reference to the visibleId property of XdExternalReference; the receiver
 * must be an XdExternalReference and a written value must be a String.
 */
package jetbrains.youtrack.scripts.persistent

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object IntegratedEntitiesFindManyByExternalVisibleIdClosure : MutablePropertyReference1Impl(XdExternalReference::class.java, "visibleId", "getVisibleId()Ljava/lang/String;", 0) {
  override fun get(`$this`: Any?): Any? = (`$this` as XdExternalReference).visibleId
  override fun set(`$this`: Any?, value: Any?) { (`$this` as XdExternalReference).visibleId = value as String }

}
