/*
 * Key-value store that a script evaluation reads and writes its parameters through.
 */
package jetbrains.youtrack.scripts.sandbox

interface AbstractEvaluationParameters {

  fun loadValue(key: String): Any?

  fun saveValue(key: String, value: Any?)

  fun hasValue(key: String): Boolean

  fun valueKeys(): List<String>
}
