/*
 * Invokes Kotlin functions described by YMethod metadata for scripts, converting between raw store
 * entities and their Xd wrappers on the way in and out. invoke casts the method's backing element
 * to a KFunction and wraps every Entity argument with getWrapper; for instance methods it wraps
 * the receiver as well. It then calls the function reflectively and passes the result through
 * transformResult. getEnumElement reads an enum element's backing property on its receiver and
 * returns the entity behind the resulting XdEntity.
 */
package jetbrains.youtrack.scripts.wrappers

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.scripts.meta.MethodType
import jetbrains.youtrack.scripts.meta.YEnumElement
import jetbrains.youtrack.scripts.meta.YMethod
import kotlinx.dnq.XdEntity
import kotlinx.dnq.getWrapper
import kotlin.reflect.KFunction
import kotlin.reflect.KProperty1

class ApiFunctionInvoker : KotlinInvoker {
    override fun invoke(methodToInvoke: YMethod, receiver: Any?, vararg params: Any): Any? {
        // The cast fails with ClassCastException if the backing element is not a KFunction.
        val meth = methodToInvoke.ktBackingElement as KFunction<*>

        // Unwraps Xd entities (also lazily inside iterables) and turns Unit into null
        fun transformResult(result: Any?): Any? {
            return when (result) {
                is XdEntity -> result.entity
                is Iterable<*> -> object : Iterable<Any?> {
                    override fun iterator(): Iterator<Any?> {
                        return object : Iterator<Any?> {
                            private val itr = result.iterator()

                            override fun next(): Any? {
                                return transformResult(itr.next())
                            }

                            override fun hasNext(): Boolean {
                                return itr.hasNext()
                            }

                        }
                    }
                }
                is Unit -> null
                else -> result
            }
        }

        when (methodToInvoke.methodType) {

            MethodType.INSTANCE -> {
                // The receiver must be an Entity; a null receiver or any other type fails the
                // cast.
                val wrapper = (receiver as Entity).getWrapper()
                val mapped = params.map {
                    when (it) {
                        is Entity -> it.getWrapper()
                        else -> it
                    }
                }

                return transformResult(meth.call(wrapper, *mapped.toTypedArray()))
            }

            MethodType.STATIC, MethodType.CONSTRUCTOR -> {
                val mapped = params.map {
                    when (it) {
                        is Entity -> it.getWrapper()
                        else -> it
                    }
                }
                // The receiver is passed through unchanged as the first argument, without being
                // wrapped.
                return transformResult(meth.call(receiver, *mapped.toTypedArray()))
            }

        }

        // Only reached when methodType is none of INSTANCE, STATIC or CONSTRUCTOR.
        throw IllegalArgumentException("Invocation of ${methodToInvoke.methodType} is not implemented")
    }

    override fun getEnumElement(enumElemet: YEnumElement): Entity {
        val property = enumElemet.ktBackingElement as KProperty1<*, *>
        // The property is read against the element's ktReceiver, and the value must be an XdEntity
        // or the cast fails.
        val o = property.call(enumElemet.ktReceiver)
        return (o as XdEntity).entity
    }

}
