/*
 * Lazily maps each PackageAccessController to its access message for one package, user and
 * operation. No message is computed until the iterator advances, and each call to iterator starts
 * a fresh pass over the controllers.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation

class XdScriptPackageGetAccessMessageInlinedMapLazyClosure(private val iterable: Iterable<PackageAccessController>, private val xsp: XdScriptPackage, private val user: XdUser, private val operation: Operation) : Iterable<String?> {

    override fun iterator(): MutableIterator<String?> {
        class AccessMessageIterator : kotlin.collections.MutableIterator<String?> {
            private val itr = iterable.iterator()

            /**
             * A new XdPlugin is wrapped around the package's entity on every step.
             */
            override operator fun next() = itr.next().getAccessMessage(XdPlugin(xsp.entity), user, operation)
            override operator fun hasNext() = itr.hasNext()
            override fun remove() {
                // Removal is rejected because the messages only reflect the underlying
                // controllers.
                throw UnsupportedOperationException("Operation is not supported for read-only collection")
            }
        }

        return AccessMessageIterator()
    }
}
