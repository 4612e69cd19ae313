/*
 * Spring bean named applicabilityChecks that collects every ApplicabilityCheck bean into one
 * injected list.
 */
package jetbrains.youtrack.scripts.checker

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("applicabilityChecks")
class ApplicabilityChecks {
    @Autowired
    lateinit var checks: List<ApplicabilityCheck>
}
