// Stand-in for the host REST framework's (GAP) error body: written as JSON by the exception mappers.
package jetbrains.gap.resource.error

import com.fasterxml.jackson.annotation.JsonProperty

class ApiError(
    @get:JsonProperty("error") val error: String?,
    @get:JsonProperty("error_description") val errorDescription: String?,
    @get:JsonProperty("error_developer_message") val errorDeveloperMessage: String? = null,
    @get:JsonProperty("error_type") val errorType: String? = null
)
