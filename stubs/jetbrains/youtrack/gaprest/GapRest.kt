// Stand-in for the host REST framework's (gaprest) entry points: the store the REST layer works with, the marker of
// internal resources, and the Jersey feature that installs the framework (JSON, resource entities read from request
// bodies, request sessions, error mapping, the host's own resources that the module's plugin resources hang under).
package jetbrains.youtrack.gaprest

import java.io.InputStream
import java.lang.reflect.Type
import javax.ws.rs.Consumes
import javax.ws.rs.core.Feature
import javax.ws.rs.core.FeatureContext
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.MultivaluedMap
import javax.ws.rs.ext.MessageBodyReader
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.gaprest.filters.GapRequestEvents
import jetbrains.youtrack.gaprest.filters.GapRequestFilter
import jetbrains.youtrack.gaprest.filters.GapResponseFilter
import jetbrains.youtrack.gaprest.filters.GapWriterInterceptor
import jetbrains.youtrack.gaprest.mappers.ConstraintsExceptionMapper
import jetbrains.youtrack.gaprest.mappers.DataIntegrityExceptionMapper
import jetbrains.youtrack.gaprest.mappers.IllegalArgumentExceptionMapper
import jetbrains.youtrack.gaprest.mappers.LogicExceptionMapper
import jetbrains.youtrack.gaprest.mappers.ProcessingExceptionMapper
import jetbrains.youtrack.gaprest.mappers.ServerErrorMapper
import jetbrains.youtrack.gaprest.mappers.WebApplicationExceptionMapper
import jetbrains.youtrack.rest.ArticlesResource
import jetbrains.youtrack.rest.IssuesResource
import jetbrains.youtrack.rest.JacksonObjectMapperProvider
import jetbrains.youtrack.rest.ProjectsResource
import jetbrains.youtrack.rest.UsersResource
import org.glassfish.jersey.jackson.JacksonFeature
import org.springframework.context.ApplicationContext

/** Marks resources of the host's internal REST API. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class RestInternal

/** The store the REST resources read and change. */
val transientEntityStore: TransientEntityStore get() = TransientStoreContainer.store

/**
 * Installs the REST framework in a Jersey application: `register(GapFeature(springContext))`.
 * The Spring context (else the one ServiceLocator holds) gives the plugin resources (PluginResource beans) of the entities.
 */
class GapFeature(applicationContext: ApplicationContext? = null) : Feature {
    init {
        GapContext.applicationContext = applicationContext
    }

    override fun configure(context: FeatureContext): Boolean {
        context.register(JacksonFeature::class.java)
        context.register(JacksonObjectMapperProvider::class.java)
        context.register(GapEntityReader::class.java)
        context.register(GapRequestFilter::class.java)
        context.register(GapResponseFilter::class.java)
        context.register(GapWriterInterceptor::class.java)
        context.register(GapRequestEvents::class.java)
        context.register(WebApplicationExceptionMapper::class.java)
        context.register(ConstraintsExceptionMapper::class.java)
        context.register(DataIntegrityExceptionMapper::class.java)
        context.register(LogicExceptionMapper::class.java)
        context.register(IllegalArgumentExceptionMapper::class.java)
        context.register(ProcessingExceptionMapper::class.java)
        context.register(ServerErrorMapper::class.java)
        context.register(ProjectsResource::class.java)
        context.register(IssuesResource::class.java)
        context.register(ArticlesResource::class.java)
        context.register(UsersResource::class.java)
        return true
    }
}

/** Reads a resource entity that a resource method takes from the JSON body of the request. */
@Consumes(MediaType.APPLICATION_JSON)
class GapEntityReader : MessageBodyReader<DelegateProvider<*>> {
    override fun isReadable(type: Class<*>, genericType: Type?, annotations: Array<out Annotation>?, mediaType: MediaType?): Boolean =
        DelegateProvider::class.java.isAssignableFrom(type)

    override fun readFrom(type: Class<DelegateProvider<*>>, genericType: Type?, annotations: Array<out Annotation>?, mediaType: MediaType?,
                          httpHeaders: MultivaluedMap<String, String>?, entityStream: InputStream): DelegateProvider<*> =
        GapJson.read(entityStream.reader().readText(), type)
}

/** What the framework takes from the application. */
object GapContext {
    @Volatile
    var applicationContext: ApplicationContext? = null
}
