// Stand-in for the host server's JMX support (jetbrains.youtrack.core.jmx): beans registered with the platform
// MBean server under "jetbrains.youtrack:type=<type>,name=<name>,<properties>"; the Spring beans marked ManagedResource
// under their ManagedResourceType and bean name.
package jetbrains.youtrack.core.jmx

import mu.KLogging
import org.springframework.jmx.export.annotation.AnnotationMBeanExporter
import org.springframework.stereotype.Component
import java.lang.management.ManagementFactory
import javax.management.ObjectName

/** A managed bean whose name the register makes from its type, name and properties. */
interface DynamicMBean {
    val type: String

    val name: String

    val properties: Map<String, String>
}

/** The JMX type a managed resource is registered under. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class ManagedResourceType(val value: String)

/** Exports the Spring beans marked ManagedResource to the platform MBean server. */
class ManagedResourceExporter : AnnotationMBeanExporter() {
    init {
        setServer(ManagementFactory.getPlatformMBeanServer())
        setNamingStrategy { bean, beanKey ->
            val type = bean.javaClass.getAnnotation(ManagedResourceType::class.java)?.value ?: "Beans"
            ObjectName("jetbrains.youtrack:type=${ObjectName.quote(type)},name=${ObjectName.quote(beanKey)}")
        }
    }
}

@Component("dynamicMBeanRegister")
class DynamicMBeanRegister {
    companion object : KLogging()

    private val exporter = AnnotationMBeanExporter().apply { setServer(ManagementFactory.getPlatformMBeanServer()) }

    /** Registers [bean] (its Spring JMX annotations say what it exposes), replacing one of the same name. */
    fun registerBean(bean: DynamicMBean) {
        val keys = linkedMapOf("type" to bean.type, "name" to bean.name) + bean.properties
        val objectName = ObjectName("jetbrains.youtrack:" + keys.entries.joinToString(",") { (key, value) -> "$key=${ObjectName.quote(value)}" })
        val server = ManagementFactory.getPlatformMBeanServer()
        if (server.isRegistered(objectName)) server.unregisterMBean(objectName)
        exporter.registerManagedResource(bean, objectName)
        logger.debug { "Registered $objectName" }
    }
}
