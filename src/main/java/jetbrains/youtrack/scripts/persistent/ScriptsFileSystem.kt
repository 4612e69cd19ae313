/*
 * Serves a GraalVM polyglot file system whose reads come from a ScriptSourceProvider instead of
 * disk. parsePath rebases module paths onto the scripts root and appends ".js"; newByteChannel
 * later strips those prefixes and the suffix back off to get the lookup key, then wraps the
 * returned source in an in-memory channel. Attribute, access and real-path queries treat every
 * path as an existing regular file. Creating directories, listing them and deleting throw
 * UnsupportedOperationException.
 */
package jetbrains.youtrack.scripts.persistent

import java.net.URI
import java.nio.channels.SeekableByteChannel
import java.nio.file.AccessMode
import java.nio.file.DirectoryStream
import java.nio.file.LinkOption
import java.nio.file.OpenOption
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.attribute.FileAttribute
import jetbrains.youtrack.scripts.restricted.ScriptSourceProvider
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel
import org.graalvm.polyglot.io.FileSystem

class ScriptsFileSystem(val scriptSourceProvider: ScriptSourceProvider) : FileSystem {

    val ROOT_FOLDER: String
        get() = "scripts"
    /**
     * A path ending with any of these entries gets no ".js" appended in parsePath.
     */
    val SUFFIXES_TO_IGNORE = setOf(".js", ".json", ROOT_FOLDER, "$ROOT_FOLDER/", "node_modules", "node_modules/")

    override fun readAttributes(path: Path?, attributes: String?, vararg options: LinkOption): Map<String, Any> {
        return mapOf("isRegularFile" to true)
    }

    override fun checkAccess(path: Path, modes: MutableSet<out AccessMode>, vararg linkOptions: LinkOption) {
    }

    override fun toAbsolutePath(path: Path): Path {
        return path
    }

    override fun parsePath(uri: URI): Path {
        val path = uri.path
        return parsePath(path)
    }

    override fun parsePath(path: String): Path {
        if (path.isEmpty()) {
            return Paths.get(path)
        }
        // The check runs on the original path, so "lib/util" gains ".js" while "data.json" stays
        // as it is.
        val shouldAddSuffix = SUFFIXES_TO_IGNORE.none { path.endsWith(it) }

        // anything under node_modules is resolved relative to the scripts root
        val split = path.split("node_modules")
        // Only the text after the last "node_modules" is kept, so "/a/node_modules/foo/bar"
        // becomes "scripts/foo/bar" and then "scripts/foo/bar.js".
        val rp = if (split.size > 1) {
            ROOT_FOLDER + split.last()
        } else {
            path
        }
        return Paths.get(if (shouldAddSuffix) "${rp}.js" else rp)
    }

    override fun toRealPath(path: Path, vararg linkOptions: LinkOption): Path {
        return path
    }

    override fun createDirectory(dir: Path?,  vararg attrs: FileAttribute<*>): Nothing {
        throw UnsupportedOperationException("ScriptFileSystem#createDirectory is not supported")
    }

    override fun newDirectoryStream(dir: Path?, filter: DirectoryStream.Filter<in Path>?): Nothing {
        throw UnsupportedOperationException("ScriptFileSystem#newDirectoryStream is not supported")
    }

    override fun delete(path: Path): Nothing {
        throw UnsupportedOperationException("ScriptFileSystem#delete is not supported")
    }

    override fun newByteChannel(
        path: Path,
        options: MutableSet<out OpenOption>,
        vararg attrs: FileAttribute<*>
    ): SeekableByteChannel {

        // A relative path gives an absolute file URI, so "scripts/foo/bar.js" ends in
        // ".../scripts/foo/bar.js" and yields the key "foo/bar". When the first marker is absent,
        // substringAfterLast returns the whole string unchanged.
        val str = path.toUri().toString().substringAfterLast("$ROOT_FOLDER/node_modules/").substringAfterLast("/$ROOT_FOLDER/").removeSuffix(".js")

        val bytes = scriptSourceProvider.find(str).toByteArray()
        return SeekableInMemoryByteChannel(bytes)
    }
}
