/*
 * A shared object that exposes XdExternalReference.id as a mutable property reference; set casts
 * the new value to String, so any other type fails.
 */
package jetbrains.youtrack.scripts.persistent

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object IntegratedEntitiesFindByExternalIdClosure5 : MutablePropertyReference1Impl(XdExternalReference::class.java, "id", "getId()Ljava/lang/String;", 0) {
  override fun get(`$this`: Any?): Any? = (`$this` as XdExternalReference).id
  override fun set(`$this`: Any?, value: Any?) { (`$this` as XdExternalReference).id = value as String }

}
