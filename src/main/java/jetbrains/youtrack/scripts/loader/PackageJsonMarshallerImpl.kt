/*
 * Reads and writes package.json for script packages through one configured Jackson mapper. Writing
 * converts the persistent package to PackageInfo and serializes it. Reading parses a PackageInfo
 * and copies its fields onto an existing package.
 */
package jetbrains.youtrack.scripts.loader

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector
import jetbrains.youtrack.scripts.persistent.XdScriptPackage
import java.io.InputStream
import java.io.OutputStream

class PackageJsonMarshallerImpl {
    fun getObjectMapper(): ObjectMapper {
        return objectMapper
    }

    private val objectMapper: ObjectMapper = ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(MapperFeature.USE_WRAPPER_NAME_AS_PROPERTY_NAME, true)
            .configure(MapperFeature.AUTO_DETECT_FIELDS, false)
            .configure(MapperFeature.AUTO_DETECT_GETTERS, false)
            .configure(MapperFeature.AUTO_DETECT_IS_GETTERS, false)
            .configure(MapperFeature.AUTO_DETECT_SETTERS, false)
            .configure(SerializationFeature.INDENT_OUTPUT, true)
            .setAnnotationIntrospector(JacksonAnnotationIntrospector())


    fun marshall(scriptPackage: XdScriptPackage, output: OutputStream) {
        // Rewraps the package's underlying entity in a new XdScriptPackage before its properties
        // are read.
        val pkg: XdScriptPackage = XdScriptPackage.wrap(scriptPackage.entity)
        val json: PackageInfo = PackageInfo(pkg)
        objectMapper.writeValue(output, json)
    }

    /**
     * Overwrites name, title, both flags and the minimal API version. Description and other
     * dependencies from the JSON are not stored.
     */
    fun unmarshall(scriptPackage: XdScriptPackage, input: InputStream) {
        val info = unmarshall(input)
        scriptPackage.apply {
            name = info.name
            title = info.title
            autoAttach = info.youTrackAttributes.autoAttached
            readOnly = info.youTrackAttributes.readOnly
            // Becomes null when the JSON lacks the scripting-API dependency or its spec is one
            // character, clearing any earlier value.
            minimalApiVersion = info.youtrackApiVersion
        }
    }

    fun unmarshall(input: InputStream): PackageInfo {
        return objectMapper.readValue(input, PackageInfo::class.java)
    }
}
