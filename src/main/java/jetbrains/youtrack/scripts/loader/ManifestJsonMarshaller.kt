/*
 * Locates a script package's manifest among its entries, parses it into a PackageManifest and
 * writes stored packages back out as JSON. Lookup tries each known file name exactly, then
 * case-insensitively, and the first hit is parsed and tagged with the file name used. Parsing and
 * validation failures surface as localized bad-request errors.
 */
package jetbrains.youtrack.scripts.loader

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.util.DefaultIndenter
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector
import com.fasterxml.jackson.databind.json.JsonMapper
import java.io.InputStream
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.spring.runtime.ServiceLocator
import mu.KLogger

class ManifestJsonMarshaller {

  companion object {
    val logger: KLogger
      get() = XdPlugin.logger

    /**
     * Lookup order: the default name is tried before the obsolete one, so a package holding both
     * is read from the default.
     */
    val fileNames: List<String> = listOf(PackageManifest.DEFAULT_FILE_NAME, PackageManifest.OBSOLETE_FILE_NAME)
  }

  /**
   * With auto-detection off, only annotated properties are read or written; unknown JSON keys are
   * ignored, null values are left out of output, and arrays print one element per line.
   */
  val objectMapper: ObjectMapper = JsonMapper.builder().apply {
    configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    configure(MapperFeature.USE_WRAPPER_NAME_AS_PROPERTY_NAME, true)
    configure(MapperFeature.AUTO_DETECT_FIELDS, false)
    configure(MapperFeature.AUTO_DETECT_GETTERS, false)
    configure(MapperFeature.AUTO_DETECT_IS_GETTERS, false)
    configure(MapperFeature.AUTO_DETECT_SETTERS, false)
    configure(SerializationFeature.INDENT_OUTPUT, true)
    serializationInclusion(JsonInclude.Include.NON_NULL)
  }.defaultPrettyPrinter(DefaultPrettyPrinter().also { it.indentArraysWith(DefaultIndenter.SYSTEM_LINEFEED_INSTANCE) })
    .build()
    .also { objectMapper -> objectMapper.setAnnotationIntrospector(JacksonAnnotationIntrospector()) }

  fun unmarshall(packageName: String, entries: List<PackageEntry>): PackageManifest? {

    logger.debug { "Trying to read package $packageName manifest. Will look for the following files: manifest.json (case-sensitive), package.json (case-sensitive), manifest.json (case-insensitive), package.json (case-insensitive)" }

    // If several entries share a name, the last one wins.
    val mappedEntries = entries.associateBy { it.name }
    for (fileName in fileNames) {
      val entry = mappedEntries[fileName]
      if (entry != null) {
        return unmarshallFile(packageName, fileName, entry.body)
      }
    }

    // Keys are lowercased names and values keep the original entry, so the real file name can
    // still be recorded; names differing only in case collapse to the last one.
    val lowercasedEntries = mappedEntries.entries.associateBy({ it.key.lowercase() }, { it })
    for (fileName in fileNames) {
      val entry = lowercasedEntries[fileName]
      if (entry != null) {
        return unmarshallFile(packageName, entry.key, entry.value.body)
      }
    }

    logger.info { "No manifest found in the package $packageName" }
    return null
  }

  fun marshall(scriptPackage: XdPlugin): String {
    val pkg = PackageManifest(XdPlugin.wrap(scriptPackage.entity))
    return objectMapper.writeValueAsString(pkg)
  }

  /**
   * The whole stream is read as text and closed, so the raw JSON can be kept in sourceJson.
   * Validation runs outside the parse try, so its failures report their own message instead of the
   * generic parse error.
   */
  fun unmarshall(input: InputStream): PackageManifest =
    try {
      val manifestJson = input.bufferedReader().use { it.readText() }
      objectMapper.readValue(manifestJson, PackageManifest::class.java).apply {
        sourceJson = manifestJson

        // Take the visual flag from youTrackAttributes when it is defined there
        if (youTrackAttributes?.visual != null) {
          visual = youTrackAttributes?.visual ?: false
        }
      }
    } catch (t: Throwable) {
      throw LocalizedBadRequestException("ScriptLoader.Cannot_parse_manifest_json")
    }.apply {
      try {
        this.validate()
      } catch (t: Throwable) {
        throw LocalizedBadRequestException("ScriptLoader.Cannot_read_manifest_{0}", t.message)
      }
    }

  private fun unmarshallFile(packageName: String, name: String, inputStream: InputStream): PackageManifest {
    logger.debug { "Reading $packageName package manifest from file $name" }
    // Calls through the container's bean rather than this instance.
    return manifestJsonMarshaller
      .unmarshall(inputStream)
      .apply {
        packageManifestFileName = name
      }
  }
}

val manifestJsonMarshaller: ManifestJsonMarshaller get() =
  ServiceLocator.getBean("manifestJsonMarshaller") as ManifestJsonMarshaller
