package jetbrains.youtrack.scripts.meta

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlType
import jetbrains.youtrack.core.annotations.PluginSandbox

/**
 * A bundle of custom field values: its name, the path of its administration page and the names of its values.
 */
@XmlType(name = "bundle")
@XmlAccessorType(XmlAccessType.FIELD)
class YBundle(
        @field:XmlAttribute
        @get:PluginSandbox
        val name: String,
        @field:XmlAttribute
        val path: String,
        @field:XmlElement(name = "value")
        @get:PluginSandbox
        val values: List<String>?
)
