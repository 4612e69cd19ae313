/*
 * Forwards every InputStream operation to the wrapped stream, including mark, reset and skip,
 * through methods that are annotated for the plugin sandbox.
 */
package jetbrains.youtrack.scripts.wrappers

import java.io.InputStream
import jetbrains.youtrack.core.annotations.PluginSandbox

/**
 * An input stream that scripts may read.
 */
class InputStreamWrapper(private val stream: InputStream) : InputStream() {

    @PluginSandbox
    override fun read(): Int = stream.read()

    @PluginSandbox
    override fun read(b: ByteArray): Int = stream.read(b)

    @PluginSandbox
    override fun read(b: ByteArray, off: Int, len: Int): Int = stream.read(b, off, len)

    @PluginSandbox
    override fun skip(n: Long): Long = stream.skip(n)

    @PluginSandbox
    override fun available(): Int = stream.available()

    /**
     * Closing the wrapper also closes the wrapped stream.
     */
    @PluginSandbox
    override fun close() = stream.close()

    @PluginSandbox
    override fun mark(readlimit: Int) = stream.mark(readlimit)

    @PluginSandbox
    override fun reset() = stream.reset()

    @PluginSandbox
    override fun markSupported(): Boolean = stream.markSupported()
}
