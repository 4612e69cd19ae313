/*
 * XML root "instance" that groups bundles, types, projects, the field prototypes held as
 * `projectDefaults`, and groups. The no-arg constructor starts with empty lists and an empty
 * YProject, with groups set to null.
 */
package jetbrains.youtrack.scripts.meta

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

@XmlRootElement(name = "instance")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType
class YProjects(@XmlElement(name = "bundle")
                var bundles: List<YBundle>?,
                @XmlElement(name = "type")
                var types: List<YType>,
                @XmlElement(name = "project")
                var projects: List<YProject>,
                @XmlElement(name = "fieldPrototypes")
                var projectDefaults: YProject,
                @XmlElement(name = "group")
                var groups: List<YGroup>?) {
    constructor() : this(emptyList(), emptyList(), emptyList(), YProject(), null)
}
