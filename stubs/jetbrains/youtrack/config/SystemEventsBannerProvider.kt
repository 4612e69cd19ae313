// Stand-in for the host server's system banner API (jetbrains.youtrack.config): a bean that may give a line for the
// banner the host shows to administrators.
package jetbrains.youtrack.config

interface SystemEventsBannerProvider {
    fun renderBanner(): String?
}
