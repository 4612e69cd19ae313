/*
 * Wraps a plugin import as a deferred call that imports the uploaded file under the upload's item
 * name.
 */
package jetbrains.youtrack.scripts.gaprest.app

import java.io.File

import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.scripts.persistent.`import`

import org.apache.commons.fileupload.FileItemStream

internal class AppsResourceImportImportedClosure(private val fileItem: FileItemStream, private val file: File) : () -> XdPlugin {
    override fun invoke(): XdPlugin = XdPlugin.`import`(fileItem.name, file)
}
