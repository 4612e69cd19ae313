// Stand-in for Hub's language helpers (jetbrains.jetpass.core.lang.contains): whether an iterable holds an element.
package jetbrains.jetpass.core.lang

fun <T> Iterable<T>.contains(element: T): Boolean = any { it == element }
