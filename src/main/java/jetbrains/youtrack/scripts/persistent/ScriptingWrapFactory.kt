/*
 * Rhino wrap factory that checks each Java object passed through wrapAsJavaObject against a
 * ClassShutter, raising a script runtime error that names any denied class.
 */
package jetbrains.youtrack.scripts.persistent

import org.mozilla.javascript.ClassShutter
import org.mozilla.javascript.Context
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.WrapFactory

class ScriptingWrapFactory(val classShutter: ClassShutter) : WrapFactory() {
    companion object {
        private const val PROHIBIT_ACCESS_MESSAGE = "Access to Java class %s is prohibited."
    }

    override fun wrapAsJavaObject(ctx: Context?, scope: Scriptable, javaObject: Any?, staticType: Class<*>?): Scriptable {
        // Both the runtime class and the declared static type must be visible; either one failing
        // stops the wrap.
        if (javaObject != null) {
            checkClass(javaObject.javaClass)
        }
        if (staticType != null) {
            checkClass(staticType)
        }
        val scriptable = super.wrapAsJavaObject(ctx, scope, javaObject, staticType)
        return scriptable
    }

    private fun checkClass(clazz: Class<*>) {
        val className = clazz.name
        if (!classShutter.visibleToScripts(className)) {
            val s1 = String.format(PROHIBIT_ACCESS_MESSAGE, className)
            // The exception returned here is thrown explicitly, so the script sees a runtime
            // error.
            val errMsg = Context.reportRuntimeError(s1)
            throw errMsg
        }
    }

}
