package jetbrains.youtrack.scripts.ydata

import jetbrains.youtrack.scripts.attributes.ExtensionPropertiesSearchMethodProvider
import jetbrains.youtrack.scripts.meta.YClazz
import jetbrains.youtrack.scripts.meta.YField
import jetbrains.youtrack.scripts.meta.YMethod
import kotlin.reflect.KFunction
import kotlin.reflect.KProperty

/**
 * The API described by Kotlin declarations: the classes annotated as API classes,
 * per entity type a provider of its API properties and a provider of its API methods,
 * and the search by extension properties of the classes that enable it.
 */
internal class AdditionalMembersProvidersKotlinMembersClosure3(
        kotlinClasses: List<YClazz>,
        propertiesPerClass: Map<String, List<KProperty<*>>>,
        methodsPerClass: Map<String, List<KFunction<*>>>,
        membersProviders: AdditionalMembersProviders
) : AdditionalMembersProvidersList {

    override val yClasses: List<YClazz> = kotlinClasses

    override val providers: List<Any> =
            propertiesPerClass.map { (entityType, kProperties) ->
                object : AdditionalPropertiesProvider {
                    override val typeName: String = entityType
                    override val description: String = "Kotlin API properties of $entityType"
                    override val properties: List<YField> = kProperties.flatMap { membersProviders.getYField(it) }
                }
            } + methodsPerClass.map { (entityType, kFunctions) ->
                object : AdditionalMethodsProvider {
                    override val typeName: String = entityType
                    override val description: String = "Kotlin API methods of $entityType"
                    override val methods: List<YMethod> = kFunctions.map { membersProviders.getYMethod(it) }
                }
            } + kotlinClasses.filter { it.enableExtensionPropertiesSearch }.map { ExtensionPropertiesSearchMethodProvider(it.name) }
}
