// Stand-in for the host server's scripting API (jetbrains.youtrack.api.scripts): the sequence type scripts see for
// collections, and the extension points through which other modules add methods to the script environment and
// extension properties to the scripting types.
package jetbrains.youtrack.api.scripts

import kotlin.reflect.KCallable
import kotlin.reflect.KProperty1

interface ScriptingSequence : Iterable<Any?>

interface ScriptEnvironmentMethodProvider {
    /** Global functions to put into the script environment, by name. */
    val methodsToPopulate: Map<String, KCallable<*>>
}

interface ExtensionPropertyProvider {
    /** Kotlin properties (annotated with @ApiProperty) that extend scripting types. */
    val properties: List<KProperty1<*, *>>
}
