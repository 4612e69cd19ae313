/*
 * Persists a workflow script entity under its package, with lookup by full name and a hash check
 * for unedited predefined scripts. A full-name string is parsed into a ScriptFullName once and
 * cached. The lookup finds the package with a matching name and version, then the rule in its
 * rules with a matching name. The script text is hashed and compared with originalHash.
 */
package jetbrains.youtrack.scripts.persistent

import java.nio.charset.Charset

import jetbrains.youtrack.core.persistent.getCachedValue
import jetbrains.exodus.core.dataStructures.ConcurrentObjectCache
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.user.XdUser

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

import org.apache.commons.codec.digest.DigestUtils

class XdScript(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdScript>("Script", LegacyStoreContainer) {
        /**
         * Holds up to 200 parsed names; a miss just reparses the string.
         */
        private val scriptFullNameCache = ConcurrentObjectCache<String, ScriptFullName>(200)

        fun findByFullName(fullName: String) = findByFullName(getToScriptFullName(fullName))

        /**
         * The result is memoized through getCachedValue under a key built from the name's string
         * form. It is null when no package matches both name and version, or when no rule in that
         * package has the name.
         */
        fun findByFullName(fullName: ScriptFullName) = getCachedValue("jetbrains.youtrack.scripts.persistent.script.$fullName") {
            XdScriptPackage.query(XdScriptPackage::name eq fullName.pkg and (XdScriptPackage::version eq fullName.version))
                .firstOrNull()?.rules?.query(XdScript::name eq fullName.name)?.firstOrNull()
        }

        fun calculateScriptHash(script: String): String {
            // carriage returns are dropped so the hash does not depend on line endings
            val normalizedScript = when {
                // For example, "a\r\nb" and "a\nb" hash alike; the check skips the copy when no
                // carriage return is present.
                script.indexOf('\r') >= 0 -> script.replace("\r", "")
                else -> script
            }

            val bytes = DigestUtils.md5(normalizedScript)
            return String(bytes, Charset.forName("UTF-8"))
        }

        /**
         * On a cache miss the string is parsed and stored under its original text.
         */
        private fun getToScriptFullName(fullName: String) = scriptFullNameCache.tryKey(fullName) ?: ScriptFullName.parse(fullName).run {
            scriptFullNameCache.cacheObject(fullName, this)
            this
        }
    }

    var workflow by xdParent(XdScriptPackage::rules)
    var name by xdRequiredStringProp()
    var script by xdBlobStringProp()
    var html by xdBlobStringProp()
    var description by xdBlobStringProp()
    var originalHash by xdStringProp()
    var updated by xdLongProp()
    var updatedBy by xdLink0_1(XdUser)

    /**
     * This is true only when the package name has this prefix and the current text hashes to
     * originalHash; a null script yields false.
     */
    val isPredefinedUnmodified: Boolean
        get() = workflow.name.startsWith("@jetbrains/youtrack-workflow-") && script?.let { calculateScriptHash(it) == originalHash } ?: false
    /**
     * The flag passed is true unless the parent package is an MPS package.
     */
    val fullName
        get() = ScriptFullName(this, !workflow.isMpsPackage)

    /**
     * Sets the timestamp and the author together.
     */
    fun resetUpdatedDate(to: Long, user: XdUser) {
        updated = to
        updatedBy = user
    }
}
