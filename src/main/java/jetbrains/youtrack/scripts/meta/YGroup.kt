package jetbrains.youtrack.scripts.meta

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlType

/**
 * A user group visible to the current user.
 */
@XmlType(name = "group")
@XmlAccessorType(XmlAccessType.FIELD)
class YGroup(@field:XmlAttribute val name: String)
