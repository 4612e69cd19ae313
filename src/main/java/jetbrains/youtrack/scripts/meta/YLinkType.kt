package jetbrains.youtrack.scripts.meta

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlType
import jetbrains.youtrack.core.annotations.PluginSandbox

/**
 * An issue link type: its outward name and, for directed links, its inward name, with their localized forms.
 */
@XmlType(name = "linkType")
@XmlAccessorType(XmlAccessType.FIELD)
class YLinkType(
        @field:XmlAttribute
        @get:PluginSandbox
        val name: String,
        @field:XmlAttribute
        @get:PluginSandbox
        val outward: String,
        @field:XmlAttribute
        @get:PluginSandbox
        val inward: String?,
        @field:XmlAttribute
        @get:PluginSandbox
        val localizedOutward: String?,
        @field:XmlAttribute
        @get:PluginSandbox
        val localizedInward: String?
)
