/*
 * A Log4j appender plugin that configuration can create under the name
 * MultiplexingScriptLogCachingAppender. It passes every event it receives straight to the shared
 * script log cache. Log4j calls the factory with the configured name and an optional filter. The
 * factory builds its own UTF-8 pattern layout, so configuration cannot supply one.
 */
package jetbrains.youtrack.scripts.log

import java.nio.charset.StandardCharsets
import org.apache.logging.log4j.core.Filter
import org.apache.logging.log4j.core.LogEvent
import org.apache.logging.log4j.core.appender.AbstractAppender
import org.apache.logging.log4j.core.config.plugins.Plugin
import org.apache.logging.log4j.core.config.plugins.PluginAttribute
import org.apache.logging.log4j.core.config.plugins.PluginElement
import org.apache.logging.log4j.core.config.plugins.PluginFactory
import org.apache.logging.log4j.core.layout.PatternLayout

@Plugin(
    name = "MultiplexingScriptLogCachingAppender",
    category = "Core",
    elementType = "appender")
class MultiplexingScriptLogCachingAppender(name: String,
                                           filter: Filter?,
                                           layout: PatternLayout)
    : AbstractAppender(name, filter, layout) {

    override fun append(event: LogEvent) {
        // The event is not formatted or written here; the cache keeps it only if it carries a
        // script_name context value.
        scriptLogCache.append(event)
    }

    companion object {
        @JvmStatic
        @PluginFactory
        fun create(@PluginAttribute("name") name: String,
                   @PluginElement("filter") filter: Filter?): MultiplexingScriptLogCachingAppender {

            val layout = PatternLayout.newBuilder()
                .withCharset(StandardCharsets.UTF_8)
                .withPattern("%d{DATE} %-5p [%-20.20c{1}] [%-15.15t] [%X{username}@%X{ip}] %m%n")
                .build()

            return MultiplexingScriptLogCachingAppender(name, filter, layout)
        }
    }
}
