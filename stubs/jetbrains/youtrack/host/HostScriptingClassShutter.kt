// The host's class shutter of the scripting sandbox (stands in for the host server's configuration of the module's
// ScriptingClassShutter): besides the module's allowed methods, the scripts may call the accessors of the Kotlin
// properties marked PluginSandbox (Kotlin keeps such a mark on a synthetic `get...$annotations` method, where the
// polyglot host access does not see it).
package jetbrains.youtrack.host

import jetbrains.youtrack.core.annotations.PluginSandbox
import jetbrains.youtrack.scripts.persistent.ScriptingClassShutter
import org.reflections.Reflections
import org.reflections.scanners.Scanners
import org.reflections.util.ConfigurationBuilder
import java.lang.reflect.Executable
import java.lang.reflect.Method
import java.lang.reflect.Modifier

class HostScriptingClassShutter : ScriptingClassShutter() {
    override val allowedMethods: Set<Executable> by lazy { super.allowedMethods + sandboxPropertyAccessors() }

    private fun sandboxPropertyAccessors(): List<Method> {
        val reflections = Reflections(
            ConfigurationBuilder()
                .forPackage("jetbrains.youtrack", javaClass.classLoader)
                .addScanners(Scanners.MethodsAnnotated)
        )
        // the synthetic markers come by name: "package.Class.getX$annotations()"
        return reflections.get(Scanners.MethodsAnnotated.with(PluginSandbox::class.java))
            .map { it.substringBefore('(') }
            .filter { it.endsWith("\$annotations") }
            .flatMap { marker ->
                val getter = marker.substringAfterLast('.').removeSuffix("\$annotations")
                val property = getter.removePrefix("get").removePrefix("is")
                Class.forName(marker.substringBeforeLast('.'), false, javaClass.classLoader).methods.filter { method ->
                    Modifier.isPublic(method.modifiers) &&
                        ((method.name == getter && method.parameterCount == 0) || (method.name == "set$property" && method.parameterCount == 1))
                }
            }
    }
}
