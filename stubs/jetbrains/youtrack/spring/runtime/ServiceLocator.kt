// Stand-in for the host server's bean locator (jetbrains.youtrack.spring.runtime.ServiceLocator): answers beans by name
// or by type from the Spring application context that the start sets.
package jetbrains.youtrack.spring.runtime

import org.springframework.context.ApplicationContext

object ServiceLocator {
    @Volatile
    private var context: ApplicationContext? = null

    var applicationContext: ApplicationContext
        get() = context ?: throw IllegalStateException("The Spring application context is not set yet")
        set(value) {
            context = value
        }

    @JvmStatic
    fun getBean(name: String): Any = applicationContext.getBean(name)

    @JvmStatic
    fun <T : Any> getBean(type: Class<T>): T = applicationContext.getBean(type)

    inline fun <reified T : Any> getBean(): T = getBean(T::class.java)

    @JvmName("getTypedBean")
    inline fun <reified T : Any> getBean(name: String): T = applicationContext.getBean(name, T::class.java)
}
