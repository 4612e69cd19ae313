/*
 * Turns a guest throwable into a PolyglotException through the current thread's initialized js
 * language context.
 */
package com.oracle.truffle.polyglot

import org.graalvm.polyglot.PolyglotException

object PolyglotExposer {
    fun wrapGuestException(e: Throwable): PolyglotException {
        // The !! throws when this thread has no current context.
        val pc = PolyglotFastThreadLocals.getContext(null)!!
        val pe = pc.engine
        val language = pe.findLanguage(null, "js", null, true, true)
        val languageContext = pc.getContextInitialized(language, null)

        return PolyglotImpl.guestToHostException(languageContext, e, true) as PolyglotException

    }
}
