/*
 * Converts script packages between package.json text and persisted package entities with one
 * shared Jackson mapper. Writing wraps the entity in a PackageInfo and serializes it; reading
 * parses a PackageInfo and copies the name, title, auto-attach flag and minimal API version onto
 * the wrapped entity.
 */
package jetbrains.youtrack.scripts.packageJson

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector

import java.io.InputStream
import java.io.OutputStream

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.scripts.loader.PackageInfo
import jetbrains.youtrack.scripts.persistence.PackageJsonMarshaller
import jetbrains.youtrack.scripts.persistent.XdScriptPackage

class PackageJsonMarshallerImpl : PackageJsonMarshaller {

  override fun marshall(w: Entity, output: OutputStream) {
    val pkg = PackageInfo(XdScriptPackage.wrap(w))
    objectMapper.writeValue(output, pkg)
  }

  override fun unmarshall(w: Entity, input: InputStream) {
    val pkg = unmarshall(input)
    val persistentPkg = XdScriptPackage.wrap(w)
    persistentPkg.name = pkg.name
    persistentPkg.title = pkg.title
    persistentPkg.autoAttach = pkg.youTrackAttributes.autoAttached
    persistentPkg.minimalApiVersion = pkg.youtrackApiVersion
  }

  /**
   * Only parses, touching no entity; malformed JSON surfaces as a Jackson exception.
   */
  fun unmarshall(input: InputStream): PackageInfo = objectMapper.readValue(input, PackageInfo::class.java)

  val objectMapper = ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
      .configure(MapperFeature.USE_WRAPPER_NAME_AS_PROPERTY_NAME, true)
      .configure(MapperFeature.AUTO_DETECT_FIELDS, false)
      .configure(MapperFeature.AUTO_DETECT_GETTERS, false)
      .configure(MapperFeature.AUTO_DETECT_IS_GETTERS, false)
      .configure(MapperFeature.AUTO_DETECT_SETTERS, false)
      .configure(SerializationFeature.INDENT_OUTPUT, true)
      .setAnnotationIntrospector(JacksonAnnotationIntrospector())
}
