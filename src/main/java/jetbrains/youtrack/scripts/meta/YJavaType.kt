package jetbrains.youtrack.scripts.meta

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlType

/**
 * A type backed by a plain Java class. It is offered to import scripts only, never to workflows.
 */
@XmlType(name = "javaType")
@XmlAccessorType(XmlAccessType.FIELD)
open class YJavaType(name: String) : YPrimitiveType(name)
