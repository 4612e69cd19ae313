package jetbrains.youtrack.scripts.loader

import com.fasterxml.jackson.annotation.JsonProperty
import jetbrains.youtrack.core.app.XdPlugin

class PackageVendor {
    @JsonProperty
    var name: String? = null

    @JsonProperty
    var url: String? = null

    @JsonProperty
    var email: String? = null

    companion object {
        /**
         * Returns null when name, URL and email are all null or empty. Otherwise all three are
         * copied as they are, so a vendor with only a URL keeps a null or empty name and email.
         */
        fun fromPlugin(persistentPkg: XdPlugin): PackageVendor? {
            return if (persistentPkg.vendorName.isNullOrEmpty() &&
                persistentPkg.vendorUrl.isNullOrEmpty() &&
                persistentPkg.vendorEmail.isNullOrEmpty()
            ) {
                null
            } else {
                PackageVendor().apply {
                    name = persistentPkg.vendorName
                    url = persistentPkg.vendorUrl
                    email = persistentPkg.vendorEmail
                }
            }
        }
    }
}
