package jetbrains.youtrack.scripts.model

import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlin.jvm.internal.MutablePropertyReference1Impl

// Reference to the XdProject.name property
internal object ProjectListenerUpdatedClosure : MutablePropertyReference1Impl(
        XdProject::class.java, "name", "getName()Ljava/lang/String;", 0
) {
    override fun get(receiver: Any?): Any? = (receiver as XdProject).name

    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdProject).name = value as String
    }
}
