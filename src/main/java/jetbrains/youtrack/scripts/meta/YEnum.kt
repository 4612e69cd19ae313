package jetbrains.youtrack.scripts.meta

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlType

/**
 * An enumeration entity type of the scripting API; its elements are [YEnumElement] fields.
 */
@XmlType(name = "enum")
@XmlAccessorType(XmlAccessType.FIELD)
class YEnum(name: String) : YClazz(name)
