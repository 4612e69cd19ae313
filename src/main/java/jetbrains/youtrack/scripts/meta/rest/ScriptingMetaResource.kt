/*
 * Serves a GET endpoint that returns workflow scripting type metadata as indented JSON. Each
 * request loads projects for the workflow access domain inside a transaction, keeps only the
 * filtered classes, and serializes them again, since nothing is cached. The mapper is configured
 * once per resource instance. It reads both Jackson and JAXB annotations, sorts properties
 * alphabetically, and tags values declared as Object with a type name property.
 */
package jetbrains.youtrack.scripts.meta.rest

import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.introspect.AnnotationIntrospectorPair
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator
import com.fasterxml.jackson.databind.type.TypeFactory
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationIntrospector
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.Context
import javax.ws.rs.core.Response
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.scripts.access.AccessControlDomain
import jetbrains.youtrack.scripts.gaprest.yDataLoader
import jetbrains.youtrack.scripts.meta.YClazz
import jetbrains.youtrack.scripts.meta.YType
import org.springframework.stereotype.Component

@Path("scripting.json")
@Component
class ScriptingMetaResource : Resource<Entity> {

    @Context
    private lateinit var request: HttpServletRequest

    /**
     * Built once per resource instance and reused for every request, so all configuration finishes
     * before any serialization.
     */
    private val objectMapper = ObjectMapper().apply {
        // Type info is written only for values whose declared type is Object, as a type name
        // stored in a property of the JSON object.
        val t = ObjectMapper.DefaultTypeResolverBuilder.construct(ObjectMapper.DefaultTyping.JAVA_LANG_OBJECT,
                BasicPolymorphicTypeValidator.builder().build()).apply {
            init(JsonTypeInfo.Id.NAME, null)
            inclusion(JsonTypeInfo.As.PROPERTY)
        }
        setDefaultTyping(t)
        enable(SerializationFeature.INDENT_OUTPUT)
        // Sorting the properties keeps the JSON order stable between calls.
        enable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY)
        setAnnotationIntrospector(AnnotationIntrospectorPair(JacksonAnnotationIntrospector(), JaxbAnnotationIntrospector(TypeFactory.defaultInstance())))
    }

    @GET
    @Produces("application/json")
    fun get(): Response {
        return Response.ok(yTypesString).build()
    }

    val yTypesString: String
        get() = objectMapper.writeValueAsString(uiYTypes)

    /**
     * A class with a null description is also dropped, because the safe call gives null, and null
     * is not equal to false.
     */
    val uiYTypes: List<YType>
        get() {
            // Only described classes that are neither marked "$ignore" nor hidden from the visual editor
            return (transactional {
                yDataLoader.getYProjects(AccessControlDomain.WORKFLOW)
            }).types
                    .filterIsInstance<YClazz>()
                    .filter { it.description?.startsWith("\$ignore") == false && !it.isIgnoreInVisual }

        }

}
