/*
 * Runtime exception for packaging failures, with the usual set of constructors.
 */
package jetbrains.youtrack.scripts.internals

class PackagingException : RuntimeException {

    constructor() {}

    constructor(message: String) : super(message) {}

    constructor(message: String, cause: Throwable?) : super(message, cause) {}

    constructor(cause: Throwable?) : super(cause) {}

    constructor(message: String, cause: Throwable?,
                enableSuppression: Boolean,
                writableStackTrace: Boolean) : super(message, cause, enableSuppression, writableStackTrace) {
    }

    /**
     * Never null: falls back from the given message to the cause's message, then to a fixed text,
     * so the no-argument constructor reports "Unsupported package type".
     */
    override val message: String
        get() {
            return super.message
                    ?: cause?.message
                    ?: "Unsupported package type"
        }


}
