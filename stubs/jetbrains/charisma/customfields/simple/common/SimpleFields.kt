// Stand-in for the host server's simple fields (jetbrains.charisma.customfields.simple.common): field types whose values
// are strings, numbers, dates or periods, kept on an issue as a property named after the field's prototype id (text:
// as a blob; period: as minutes).
package jetbrains.charisma.customfields.simple.common

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.XdSimpleProjectCustomField
import jetbrains.charisma.customfields.plugin.CustomFieldType
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import org.joda.time.Period

open class SimpleCustomFieldType<T, V : Any>(name: String, private val valueClass: Class<V>, namePresentation: String = name) :
    CustomFieldType<T, V>(name, name, false, namePresentation) {

    private val isText: Boolean get() = name == "text"

    private val isPeriod: Boolean get() = name == "period"

    override fun getValue(issue: XdIssue, prototype: XdCustomFieldPrototype): Any? = when {
        isText -> issue.entity.getBlobString(prototype.id)
        isPeriod -> (issue.entity.getProperty(prototype.id) as Int?)?.let { Period.minutes(it).normalizedStandard() }
        else -> issue.entity.getProperty(prototype.id)
    }

    override fun setValue(issue: XdIssue, prototype: XdCustomFieldPrototype, value: Any?) {
        val entity = issue.entity
        when {
            value == null -> if (isText) entity.deleteBlob(prototype.id) else entity.deleteProperty(prototype.id)
            isText -> entity.setBlobString(prototype.id, value.toString())
            isPeriod -> entity.setProperty(prototype.id, toMinutes(value))
            else -> entity.setProperty(prototype.id, convert(value) as Comparable<*>)
        }
    }

    override fun canSetValue(issue: XdIssue, prototype: XdCustomFieldPrototype, value: Any?): Boolean =
        value == null || runCatching { if (isPeriod) toMinutes(value) else convert(value) }.isSuccess

    override fun createProjectCustomField(prototype: XdCustomFieldPrototype, project: XdProject): XdProjectCustomField =
        XdSimpleProjectCustomField.new {
            this.prototype = prototype
            this.project = project
        }

    private fun convert(value: Any): Any = when {
        valueClass.isInstance(value) -> value
        value is Number && valueClass == Int::class.javaObjectType -> value.toInt()
        value is Number && valueClass == Long::class.javaObjectType -> value.toLong()
        value is Number && valueClass == Double::class.javaObjectType -> value.toDouble()
        valueClass == String::class.java -> value.toString()
        else -> throw IllegalArgumentException("$value is not a value of a field of type $name")
    }

    private fun toMinutes(value: Any): Int = when (value) {
        is Period -> value.toStandardMinutes().minutes
        is Number -> value.toInt()
        is String -> Period.parse(value).toStandardMinutes().minutes
        else -> throw IllegalArgumentException("$value is not a period")
    }
}

val stringFieldType = SimpleCustomFieldType<XdProjectCustomField, String>("string", String::class.java)

val textFieldType = SimpleCustomFieldType<XdProjectCustomField, String>("text", String::class.java)

val integerFieldType = SimpleCustomFieldType<XdProjectCustomField, Int>("integer", Int::class.javaObjectType)

val floatFieldType = SimpleCustomFieldType<XdProjectCustomField, Double>("float", Double::class.javaObjectType)

val dateFieldType = SimpleCustomFieldType<XdProjectCustomField, Long>("date", Long::class.javaObjectType)

val dateTimeFieldType = SimpleCustomFieldType<XdProjectCustomField, Long>("date and time", Long::class.javaObjectType)

val periodFieldType = SimpleCustomFieldType<XdProjectCustomField, Int>("period", Int::class.javaObjectType)
