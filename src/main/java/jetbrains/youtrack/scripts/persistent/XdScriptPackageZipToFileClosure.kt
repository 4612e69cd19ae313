package jetbrains.youtrack.scripts.persistent

import java.net.URLEncoder

internal object XdScriptPackageZipToFileClosure : (String) -> String {
    // URLEncoder leaves '*' as is, so it is escaped separately
    override fun invoke(decodedName: String): String {
        val encodedName = URLEncoder.encode(decodedName, "UTF-8")
        return if (encodedName.indexOf("*") >= 0) {
            // For example, "a b*c" encodes to "a+b*c" and is returned as "a+b%2Ac".
            encodedName.replace("*", "%2A")
        } else {
            encodedName
        }
    }
}
