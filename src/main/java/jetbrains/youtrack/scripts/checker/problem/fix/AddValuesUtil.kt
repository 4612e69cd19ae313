/*
 * Adds values by name to a project custom field, choosing the path by the field's kind: bundle
 * fields get new elements, and user fields get the matching users added to their bundle's
 * individuals.
 */
package jetbrains.youtrack.scripts.checker.problem.fix

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.XdUserProjectCustomField
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.user.XdUser

// Fields of other kinds are left unchanged
fun XdProjectCustomField.addValues(values: Iterable<String>) {
    when (this) {
        is XdBundleProjectCustomField ->
            addValuesToBundleField(this, values)
        is XdUserProjectCustomField ->
            addValuesToUserField(this, values)
    }
}

private fun addValuesToUserField(field: XdUserProjectCustomField, values: Iterable<String>) {
    values.forEach {
        // Each string is looked up as a user; the first one with no match throws and ends the loop
        // at that value.
        val user = XdUser.findUser(it)
                ?: throw IllegalArgumentException(localizer.localizedMsg("AddValuesExtension.There_is_no_user_with_login_{0}", it))
        field.bundle.individuals.add(user)
    }
}

private fun addValuesToBundleField(field: XdBundleProjectCustomField, values: Iterable<String>) {
    values.forEach {
        // Names already present in the bundle are skipped, so running the same fix again creates
        // nothing new for them.
        val oldValue = field.bundle.findElement(it)
        if (oldValue == null) {
            field.bundle.createElement(it)
        }
    }
}
