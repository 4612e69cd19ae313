/*
 * Writes the workflow-visible projects, their custom fields and the shared metadata to a temporary
 * XML file and returns that file. Field types named "dateTime" and "text" are first remapped to
 * the types named "instant" and "string". The result is then marshalled with JAXB under an
 * "instance" root.
 */
package jetbrains.youtrack.scripts.internals

import java.io.File
import java.io.FileWriter
import javax.xml.bind.JAXBContext
import javax.xml.bind.JAXBElement
import javax.xml.bind.Marshaller
import javax.xml.namespace.QName
import jetbrains.youtrack.scripts.access.AccessControlDomain
import jetbrains.youtrack.scripts.gaprest.yDataLoader
import jetbrains.youtrack.scripts.meta.YCustomField
import jetbrains.youtrack.scripts.meta.YProject
import jetbrains.youtrack.scripts.meta.YProjects
import jetbrains.youtrack.scripts.meta.YType
import jetbrains.youtrack.scripts.meta.YTypeReference

object CustomFieldsDescriptorFactory {
  fun createCustomFieldsDescriptor(): File {
    // The file is removed when the JVM exits, so callers must read it before then.
    val cfFile = File.createTempFile("customFields", ".xml").apply { deleteOnExit() }
    val cfData = retrieveAndTransformYProjects()
    JAXBContext.newInstance(YProjects::class.java)
      .createMarshaller()
      .apply {
        setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true)
        // Fragment mode leaves out the XML declaration.
        setProperty(Marshaller.JAXB_FRAGMENT, true)
      }.apply {
        FileWriter(cfFile).use { writer ->
          marshal(JAXBElement(QName("instance"), YProjects::class.java, cfData), writer)
        }
      }
    return cfFile
  }

  private fun retrieveAndTransformYProjects(): YProjects {
    // todo: allow more type translations/type agnostic mapping
    val toReplace = mapOf(
      "dateTime" to "instant",
      "text" to "string"
    )

    val yProjects = yDataLoader.getYProjects(AccessControlDomain.WORKFLOW)

    val replacedProjects = yProjects.projects.map {
      it.replaceTypes(toReplace, yProjects.types)
    }
    val replacedDefaultProject = yProjects.projectDefaults.replaceTypes(toReplace, yProjects.types)
    // Bundles, types and groups pass through unchanged; only projects and project defaults get
    // remapped fields.
    return yProjects.run {
      YProjects(bundles, types, replacedProjects, replacedDefaultProject, groups)
    }
  }

  /**
   * For example, a field typed "text" is rebuilt with a reference to the YType named "string" and
   * keeps its cardinality. The call to first throws NoSuchElementException if no type has that
   * name, and fields whose type is not in the mapping are kept as they are.
   */
  private fun YProject.replaceTypes(mapping: Map<String, String>, yTypes: List<YType>) = YProject(
    name,
    this.fields.map { f ->
      mapping[f.type.name]?.let { replacementType ->
        YCustomField(
          f.name, f.localizedName, f.domain, f.id,
          YTypeReference(yTypes.first { it.name == replacementType }, f.typeRef.cardinality)
        )
      } ?: f
    }
  )
}
