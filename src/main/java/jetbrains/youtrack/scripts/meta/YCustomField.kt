package jetbrains.youtrack.scripts.meta

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlSeeAlso
import javax.xml.bind.annotation.XmlType
import jetbrains.youtrack.core.annotations.PluginSandbox

/**
 * A custom field of issues; [id] is the id of the custom field prototype.
 */
@XmlType(name = "customField")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso(YBundleCustomField::class)
open class YCustomField(
        name: String,
        @field:XmlAttribute
        @get:PluginSandbox
        val localizedName: String?,
        domain: String,
        @field:XmlAttribute
        @get:PluginSandbox
        val id: String,
        typeRef: YTypeReference
) : YField(name, domain, typeRef)
