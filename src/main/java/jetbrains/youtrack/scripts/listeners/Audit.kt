package jetbrains.youtrack.scripts.listeners

import jetbrains.youtrack.core.security.loggedInUserOrNull
import mu.KLogging
import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

private val securityLog: Log = LogFactory.getLog("security")
private val logging = KLogging()

// Actions of a logged-in user go to the security log, everything else to the regular log
internal fun log(message: () -> String) {
    if (loggedInUserOrNull != null) {
        securityLog.info(message())
    } else {
        // The logger gets the lambda and can skip building the message, while the security log
        // always builds it.
        logging.logger.info(message)
    }
}
