/*
 * Exposes one static script method, findByExtensionProperties, on the given type. It takes a
 * JSON-object query, passes it with the type name to the extension-properties search service, and
 * returns the matches as an iterable. The method and its parameter carry descriptions built from
 * the type name.
 */
package jetbrains.youtrack.scripts.attributes

import jetbrains.youtrack.scripts.meta.MethodType
import jetbrains.youtrack.scripts.meta.YCardinality
import jetbrains.youtrack.scripts.meta.YJsonObject
import jetbrains.youtrack.scripts.meta.YMethod
import jetbrains.youtrack.scripts.meta.YMethodParameter
import jetbrains.youtrack.scripts.meta.YTypeReference
import jetbrains.youtrack.scripts.service.extensionPropertiesSearchService
import jetbrains.youtrack.scripts.ydata.AdditionalMethodsProvider

import kotlinx.dnq.query.asIterable

/**
 * Provides the search method for entity extension properties.
 */
class ExtensionPropertiesSearchMethodProvider(
        override val typeName: String
) : AdditionalMethodsProvider {
  /**
   * Built once at construction; initMethod reads typeName, which the constructor has already set.
   */
  override val methods: List<YMethod> = listOf(initMethod())
  override val description: String = methodDescription(typeName)

  private fun initMethod(): YMethod {
    // Receives the script call's arguments in order. A missing first argument, or one that is not
    // a Map, throws IllegalArgumentException before the service is called.
    val searchFunction = { params: List<Any?> ->
      val searchQuery = params.firstOrNull() as? Map<String, Any?>
              ?: throw IllegalArgumentException("The '$METHOD_PARAMETER_NAME' parameter format is incorrect")

      extensionPropertiesSearchService.search(typeName, searchQuery).asIterable()
    }

    // Results are declared with a 0..N cardinality of the same type the provider serves.
    val returnTypeRef = YTypeReference(typeName, YCardinality.get_0_N())
    val params = listOf(initQueryParameter())
    // Registered as a STATIC method under METHOD_NAME, with the search lambda as its body.
    return YMethod(METHOD_NAME, MethodType.STATIC, returnTypeRef, params, searchFunction).apply {
      description = methodDescription(typeName)
      returnValueDescription = returnValueDescription(typeName)
      domain = "WORKFLOW"
      since = "2024.3.43260"
      isIgnoreInVisual = true
    }
  }

  private fun initQueryParameter(): YMethodParameter {
    // Declared as a single JSON object of property names to values, typed Object on the JavaScript
    // side.
    return YMethodParameter(
            name = METHOD_PARAMETER_NAME,
            typeReference = YTypeReference(YJsonObject(), YCardinality.get_1()),
            description = methodParameterDescription(),
            isOptional = true,
            jsType = "Object",
            visualAttributes = null
    )
  }

  companion object {
    const val METHOD_NAME = "findByExtensionProperties"
    const val METHOD_PARAMETER_NAME = "extensionPropertiesQuery"
    private fun methodDescription(typeName: String) =
            """
            Searches $typeName by the extension properties query.
        """.trimIndent()
    private fun returnValueDescription(typeName: String) =
            """
            The set of $typeName entities found by the extension properties query.
        """.trimIndent()
    private fun methodParameterDescription() =
            """
            The extension properties query.
             * 
             * @example
             * {
             *    property1: "value1",
             *    property2: "value2"
             * }
            """.trimIndent()
  }
}
