package jetbrains.youtrack.scripts.meta

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlType

/**
 * The type of a plain JSON object passed from a script, e.g. a query of entity extension properties.
 */
@XmlType(name = "jsonObject")
@XmlAccessorType(XmlAccessType.FIELD)
class YJsonObject : YType("JSON")
