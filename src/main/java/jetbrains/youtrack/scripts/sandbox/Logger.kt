/*
 * Log4j-backed logger handed to sandboxed scripts, with one method per level and log as an alias
 * for info. Each enabled call turns its argument into text. It is written while the SLF4J MDC key
 * script_name holds this logger's name, so records carry the script that produced them.
 */
package jetbrains.youtrack.scripts.sandbox

import jetbrains.youtrack.core.annotations.PluginSandbox
import org.apache.logging.log4j.Level
import org.apache.logging.log4j.LogManager
import org.slf4j.MDC

class Logger {

    /**
     * Put into the MDC around each record, and compared with the current MDC value first.
     */
    private val name: String
    private val log: org.apache.logging.log4j.Logger

    constructor(name: String, logClass: Class<*>) {
        this.name = name
        this.log = LogManager.getLogger(logClass)
    }

    constructor(name: String, loggerName: String) {
        this.name = name
        this.log = LogManager.getLogger(loggerName)
    }

    @PluginSandbox
    fun trace(o: Any?) {
        doLog(Level.TRACE, o)
    }

    @PluginSandbox
    fun debug(o: Any?) {
        doLog(Level.DEBUG, o)
    }

    @PluginSandbox
    fun warn(o: Any?) {
        doLog(Level.WARN, o)
    }

    @PluginSandbox
    fun info(o: Any?) {
        doLog(Level.INFO, o)
    }

    @PluginSandbox
    fun error(o: Any?) {
        doLog(Level.ERROR, o)
    }

    @PluginSandbox
    fun fatal(o: Any?) {
        doLog(Level.FATAL, o)
    }

    @PluginSandbox
    fun log(o: Any?) {
        info(o)
    }

    /**
     * A null argument is logged as the text "null", because Kotlin's toString on a nullable
     * receiver yields that text.
     */
    private fun doLog(level: Level, o: Any?) {
        doLog(level, o.toString())
    }

    private fun doLog(level: Level, s: String) {
        // Checking the level first skips the MDC put and remove for records that would be dropped.
        if (log.isEnabled(level)) {
            executeInMdcContext {
                log.log(level, s)
            }
        }
    }

    private fun executeInMdcContext(action: () -> Unit) {
        // If the key already holds this name, as in a nested call, it is left untouched. Otherwise
        // it is set and then removed in finally, even when logging throws.
        if (this.name == MDC.get(MDC_ROOT_SCRIPT_NAME_KEY)) {
            action.invoke()
        } else {
            MDC.put(MDC_ROOT_SCRIPT_NAME_KEY, this.name)
            try {
                action.invoke()
            } finally {
                MDC.remove(MDC_ROOT_SCRIPT_NAME_KEY)
            }
        }
    }

    companion object {
        const val MDC_ROOT_SCRIPT_NAME_KEY = "script_name"
    }
}
