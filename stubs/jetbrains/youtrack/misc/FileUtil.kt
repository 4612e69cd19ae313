// Stand-in for the host server's file utilities (jetbrains.youtrack.misc.FileUtil).
package jetbrains.youtrack.misc

import java.io.File

object FileUtil {
    /** A new empty file in the temporary folder; [suffix] is used as given ("zip" or ".zip"). */
    fun createTempFile(prefix: String, suffix: String): File = File.createTempFile(prefix, suffix)
}
