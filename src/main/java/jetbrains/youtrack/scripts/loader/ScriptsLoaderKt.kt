/*
 * Evaluates an auxiliary JavaScript source in a GraalVM context, reading it from a configured
 * source directory in debug mode and otherwise from the classpath.
 */
package jetbrains.youtrack.scripts.loader

import java.io.FileReader
import java.io.InputStreamReader

import jetbrains.youtrack.core.configuration.centralManager

import org.graalvm.polyglot.Context
import org.graalvm.polyglot.Source
import org.graalvm.polyglot.Value

/**
 * Computed once on first access. It is null unless the property is non-blank and the app runs in
 * debug mode. One trailing slash or backslash is dropped so that paths join with a single
 * separator.
 */
val srcRoot: String? by lazy {
    System.getProperty("jetbrains.youtrack.scriptSourceRoot")
        ?.takeIf { it.isNotBlank() && centralManager.isAppDebugMode }
        ?.removeSuffix("/")?.removeSuffix("\\")
}

fun evalAuxScriptSource(ctx: Context, sourcePathInfix: String, path: String): Value {
    val sourceRoot = srcRoot
    // Example: root /src, infix /js/ and path lib/a.js read /src/js/lib/a.js, and the source is
    // named a.js.
    return (sourceRoot?.takeIf(String::isNotBlank)?.let { srcRoot ->
        FileReader("$srcRoot/${sourcePathInfix.removePrefix("/").removeSuffix("/")}/$path")
    } ?: InputStreamReader(ScriptsLoader::class.java.classLoader.getResourceAsStream(path))).use { fileReader ->
        ctx.eval(Source.newBuilder("js", fileReader, path.substringAfterLast("/")).build())
    }
}
