// Stand-in for the host server's web application (jetbrains.youtrack.spring.controller.BaseApplication): gives the
// HTTP request the current thread is processing. The host's HTTP layer sets it with setRequest for the time of a request.
package jetbrains.youtrack.spring.controller

import javax.servlet.http.HttpServletRequest

object BaseApplication {
    private val request = ThreadLocal<HttpServletRequest?>()

    @JvmStatic
    fun setRequest(value: HttpServletRequest?) = request.set(value)

    @JvmStatic
    fun getRequest(): HttpServletRequest? = request.get()

    @JvmStatic
    fun getNotNullRequest(): HttpServletRequest = getRequest() ?: throw IllegalStateException("No HTTP request is processed in this thread")

    @JvmStatic
    fun isInsideRequestProcessing(): Boolean = getRequest() != null
}
