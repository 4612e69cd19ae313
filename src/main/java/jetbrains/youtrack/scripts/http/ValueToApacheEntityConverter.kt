/*
 * Turns script-side values into Apache HttpClient request entities and multipart parts. Plain
 * strings, form pairs, multipart bodies and text parts all use the one charset given to the
 * converter. A content type is resolved from a MIME type name, and a default is used when the name
 * is missing or unknown.
 */
package jetbrains.youtrack.scripts.http

import java.io.InputStream
import java.nio.charset.Charset
import org.apache.http.HttpEntity
import org.apache.http.client.entity.UrlEncodedFormEntity
import org.apache.http.entity.ContentType
import org.apache.http.entity.InputStreamEntity
import org.apache.http.entity.StringEntity
import org.apache.http.entity.mime.HttpMultipartMode
import org.apache.http.entity.mime.MultipartEntityBuilder
import org.apache.http.entity.mime.content.ContentBody
import org.apache.http.entity.mime.content.InputStreamBody
import org.apache.http.entity.mime.content.StringBody
import org.apache.http.message.BasicNameValuePair

class ValueToApacheEntityConverter(
        val charset: Charset
) : ValueToEntityConverter<HttpEntity, ContentBody>() {

    /**
     * StringEntity would default to a text/plain content type, so clearing it means the entity
     * adds no Content-Type of its own.
     */
    override fun handleSimpleValue(string: String) = StringEntity(string, charset).apply {
        contentType = null
    }

    /**
     * No length is given, so the entity reports its length as unknown.
     */
    override fun handleInputStreamValue(inputStream: InputStream) = InputStreamEntity(inputStream)


    /**
     * Pairs are form-urlencoded in iteration order, and the same key may appear more than once.
     */
    override fun handleArrayValue(pairsIterable: Iterable<Pair<String, String>>) =
            UrlEncodedFormEntity(pairsIterable.map { BasicNameValuePair(it.first, it.second) }, charset)


    /**
     * Reports the given length instead of the unknown length an InputStreamBody has by default.
     * When the type is missing or unknown, application/octet-stream is used.
     */
    override fun handlePart(fileName: String, contentLength: Long, content: InputStream, contentTypeName: String?) =
            object : InputStreamBody(content, contentType(contentTypeName) ?: ContentType.DEFAULT_BINARY, fileName) {
                override fun getContentLength(): Long {
                    return contentLength
                }
            }

    /**
     * RFC6532 mode lets header values such as file names carry non-ASCII characters in the
     * charset. In each pair, the second element is the field name and the first is the body.
     */
    override fun handleMultiPartValue(parts: Iterable<Pair<ContentBody, String>>) = MultipartEntityBuilder.create().apply {
        setMode(HttpMultipartMode.RFC6532)
        setCharset(charset)
        parts.forEach {
            addPart(it.second, it.first)
        }
    }.build()

    /**
     * Falls back to text/plain with the converter's charset.
     */
    override fun handlePart(string: String, contentTypeName: String?) =
            StringBody(string, contentType(contentTypeName) ?: ContentType.create(ContentType.TEXT_PLAIN.mimeType, charset))

    /**
     * Returns null for a null name, and for a name that is not one of the library's predefined
     * MIME types. Parameters such as "; charset=..." are not parsed, so a name that includes them
     * gives null.
     */
    private fun contentType(contentTypeName: String?) =
            contentTypeName?.let { ContentType.getByMimeType(it) }
}
