/*
 * XML root "project" with its name as an attribute and its custom fields as repeated "field"
 * elements. The no-arg constructor gives a null name and no fields.
 */
package jetbrains.youtrack.scripts.meta

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

@XmlRootElement(name = "project")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType
class YProject(@field:XmlAttribute
               var name: String?,
               @field:XmlElement(name = "field")
               var fields: List<YCustomField>) {
    constructor() : this(null, emptyList())
}
