// Stand-in for the host server's thread-local switches (jetbrains.youtrack.api.application): runWith switches a toggle
// on for the duration of a block and then restores it; the toggle that switches the rule engine off.
package jetbrains.youtrack.api.application

fun <T> ThreadLocalToggle.runWith(block: () -> T): T {
    val wasOn = isOn()
    on()
    try {
        return block()
    } finally {
        if (!wasOn) off()
    }
}

@JvmName("runWithToggle")
fun <T> runWith(toggle: ThreadLocalToggle, block: () -> T): T = toggle.runWith(block)

/** Switched on while the rule engine (workflow rules) must not react to changes. */
object RuleEngineDisabled : ThreadLocalToggle {
    private val disabled: ThreadLocal<Boolean> = ThreadLocal.withInitial { false }

    override fun isOn(): Boolean = disabled.get()

    override fun on() = disabled.set(true)

    override fun off() = disabled.set(false)
}

val ruleEngineDisabled: ThreadLocalToggle get() = RuleEngineDisabled

class RuleEngine {
    val isDisabled: Boolean get() = RuleEngineDisabled.isOn()
}

val ruleEngine = RuleEngine()
