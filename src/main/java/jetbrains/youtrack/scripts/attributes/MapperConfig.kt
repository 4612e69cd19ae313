/*
 * Registers a named Jackson ObjectMapper bean that drops unknown JSON fields but rejects repeated
 * keys.
 */
package jetbrains.youtrack.scripts.attributes

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class MapperConfig {

    @Bean("declarationObjectMapper")
    fun mapper(): ObjectMapper {
        // Example: {"a":1,"a":2} fails to parse, while an extra unknown field is ignored.
        return ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION)
    }

}
