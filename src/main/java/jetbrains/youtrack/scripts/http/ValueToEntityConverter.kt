/*
 * Turns a script-side polyglot value into a request entity of type T by classifying it and passing
 * it to one of the abstract handlers that a subclass implements. The checks run in a fixed order:
 * strings, numbers and null first, then host input streams, then multipart form objects, then
 * arrays of name/value pairs. Anything else throws IllegalArgumentException. Each multipart
 * element is first built into a named part of type P.
 */
package jetbrains.youtrack.scripts.http

import java.io.InputStream
import jetbrains.youtrack.scripts.persistent.string
import jetbrains.youtrack.scripts.persistent.toIterable
import org.graalvm.polyglot.Value

abstract class ValueToEntityConverter<T, P> {
  fun convertToEntity(v: Value): T {
    val result: Any? = if (v.isString || v.isNumber || v.isNull) {
      handleSimpleValue(v.toString())
    } else if (v.isHostObject && v.asHostObject<Any?>() is InputStream) {
      handleInputStreamValue(v.asHostObject<Any?>() as InputStream)
    } else if (isMultipartPayload(v)) {
      val parts = v.getMember("parts")

      val bodyParts = mutableListOf<Pair<P, String>>()
      val arraySize = parts.arraySize
      var ind = 0L
      while (ind < arraySize) {
        val part = parts.getArrayElement(ind)
        // Elements are converted in array order, and the index gives unnamed parts a default name.
        bodyParts.add(asMultipartBodyPart(part, ind.toInt()))
        ind++
      }
      handleMultiPartValue(bodyParts)
    } else if (v.hasArrayElements()) {
      @Suppress("UNCHECKED_CAST")
      val iter = v.toIterable().map { pair -> pair.string("name") to pair.string("value") } as Iterable<Pair<String, String>>
      handleArrayValue(iter)
    } else {
      throw IllegalArgumentException("Payload can be either a string, a number, an array or an object representing a multipart entity")
    }
    @Suppress("UNCHECKED_CAST")
    return result as T
  }

  abstract fun handleSimpleValue(string: String): T
  abstract fun handleInputStreamValue(inputStream: InputStream): T
  abstract fun handleMultiPartValue(parts: Iterable<Pair<P, String>>): T
  abstract fun handleArrayValue(pairsIterable: Iterable<Pair<String, String>>): T
  abstract fun handlePart(fileName: String, contentLength: Long, content: InputStream, contentTypeName: String?): P
  abstract fun handlePart(string: String, contentTypeName: String?): P

  private fun isMultipartPayload(v: Value): Boolean = v.getMember("type")?.let { typeVal ->
    if (!typeVal.isNull && typeVal.isString && typeVal.asString() == "multipart/form-data") {
      // A "parts" array with zero elements does not count as multipart.
      v.getMember("parts")?.hasArrayElements()?.let { it && (v.getMember("parts").arraySize != 0L) } ?: true
    } else {
      false
    }
  } ?: false

  private fun asMultipartBodyPart(v: Value, index: Int): Pair<P, String> {
    // For example, an unnamed element at index 2 is named "part-2".
    val name = v.string("name") ?: "part-$index"
    val contentTypeName = v.string("contentType")

    val content = v.getMember("content")?.let { content -> getAsStringOrNull(content) ?: content.asHostObject<Any>() }
    val body: P = if (content is InputStream) {
      val fileName = v.string("fileName") ?: name
      val size = v.getMember("size")
      // Binary content needs a numeric "size"; without one, an IllegalArgumentException is thrown.
      if (size.isNumber) {
        handlePart(fileName, size.asLong(), content, contentTypeName)
      } else {
        throw IllegalArgumentException("Size is required for binary data")
      }
    } else {
      // Content that is neither a string nor an InputStream fails this cast with a
      // ClassCastException.
      handlePart(content as String, contentTypeName)
    }
    return body to name
  }

  private fun getAsStringOrNull(v: Value): String? = if (v.isString) v.asString() else null
}
