// Stand-in for the host server's former user classes (jetbrains.charisma.persistence.user): the names under which older
// code knows the host's user and group entities.
package jetbrains.charisma.persistence.user

typealias XdUser = jetbrains.youtrack.core.persistent.user.XdUser

typealias XdUserGroup = jetbrains.youtrack.core.persistent.user.XdUserGroup
