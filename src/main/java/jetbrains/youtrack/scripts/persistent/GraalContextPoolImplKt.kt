/*
 * Holds each thread's Graal context; the required accessor throws IllegalStateException when none
 * is set, while the optional one returns null.
 */
@file:JvmName("GraalContextPoolImplKt")

package jetbrains.youtrack.scripts.persistent

import org.graalvm.polyglot.Context

internal val graalContext = ThreadLocal<Context>()

fun getRequiredGraalContext(): Context = graalContext.get() ?: throw IllegalStateException("No scripting (graalvm) context is available")

val optionalGraalContext: Context? get() = graalContext.get()
