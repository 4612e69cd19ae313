// Stand-in for the Hub client's paging filter (jetbrains.jetpass.client): how many items to skip and to give.
package jetbrains.jetpass.client

open class BaseFilter {
    var top: Int? = null
        private set
    var skip: Int? = null
        private set

    fun top(top: Int): BaseFilter = apply { this.top = top }

    fun skip(skip: Int): BaseFilter = apply { this.skip = skip }
}

class Filter : BaseFilter()

/** The fields of the items a Hub request asks for. */
interface FieldPartial
