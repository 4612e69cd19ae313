// Stand-in for the host server's star tags (jetbrains.charisma.persistent.issueFolders.starService): the service instance.
@file:JvmName("StarServiceKt")

package jetbrains.charisma.persistent.issueFolders

val starService = StarService()
