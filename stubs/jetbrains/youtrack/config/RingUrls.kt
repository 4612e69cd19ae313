// Stand-in for the host server's Hub URLs (jetbrains.youtrack.config.ringUrls). There is no Hub here: the URLs point
// at the Hub address given by the system property jetbrains.youtrack.hub.url.
package jetbrains.youtrack.config

import jetbrains.youtrack.core.persistent.user.XdUser

class RingUrls {
    private val hubUrl: String get() = System.getProperty("jetbrains.youtrack.hub.url", "http://127.0.0.1:8080/hub").trimEnd('/')

    fun getAbsoluteHubUserAvatarUrl(user: XdUser): String = "$hubUrl/api/rest/avatar/${user.login}"
}

val ringUrls = RingUrls()
