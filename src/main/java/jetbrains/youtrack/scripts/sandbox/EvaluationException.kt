/*
 * Runtime exception for script evaluation failures whose accessors report the innermost useful
 * error. Cause skips one wrapping level, and the message is taken from that cause when present.
 */
package jetbrains.youtrack.scripts.sandbox

open class EvaluationException : RuntimeException {

    constructor() : super()

    constructor(message: String?) : super(message)

    constructor(message: String?, cause: Throwable?) : super(message, cause)

    constructor(cause: Throwable?) : super(cause)

    constructor(message: String?,
                cause: Throwable?,
                enableSuppression: Boolean,
                writableStackTrace: Boolean) : super(message, cause, enableSuppression, writableStackTrace)

    /**
     * Prefers the unwrapped cause's message, then this exception's own message, then a fixed text,
     * so it is never null.
     */
    override val message: String
        get() {
            cause?.message?.let {
                return it
            }

            return super.message ?: "Uncategorized exception. Please see logs for details."
        }

    /**
     * Null whenever there is no cause, even if a message was given.
     */
    override fun getLocalizedMessage(): String? {
        return cause?.localizedMessage
    }

    /**
     * If this exception wraps B and B wraps C, this returns C; if B has no cause, it returns B.
     */
    override val cause: Throwable?
        get() {
            super.cause?.cause?.let {
                return it
            }

            return super.cause
        }
}
