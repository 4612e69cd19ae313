/*
 * Contract for a named script that exposes a modification time and a content stream.
 */
package jetbrains.youtrack.scripts.loader

import java.io.InputStream

interface ScriptSource {
    val name: String
    val updated: Long
    val body: InputStream
}
