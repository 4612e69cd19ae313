// Stand-in for the host server's maintenance helpers (jetbrains.charisma.maintenance.MaintenanceUtil): a file size as
// text ("5 MB").
package jetbrains.charisma.maintenance

object MaintenanceUtil {
    @JvmStatic
    fun formatFileSizeNoParenthesis(size: Long): String {
        val units = listOf("bytes", "KB", "MB", "GB", "TB")
        var value = size.toDouble()
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return if (unit == 0) "$size ${units[0]}" else String.format(java.util.Locale.ROOT, "%.1f %s", value, units[unit]).replace(".0 ", " ")
    }
}
