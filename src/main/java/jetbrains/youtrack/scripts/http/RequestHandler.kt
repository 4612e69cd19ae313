/*
 * Contract for code that handles a request given its invocation context.
 */
package jetbrains.youtrack.scripts.http

interface RequestHandler {

    fun handle(ctx: HttpInvocationContext)
}
