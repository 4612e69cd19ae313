// Stand-in for the host server's workflow exceptions (jetbrains.youtrack.api.workflow.exceptions): a WorkflowException is
// thrown to scripts' callers when a rule refuses a change; AssertException when a rule's assertion fails.
package jetbrains.youtrack.api.workflow.exceptions

open class WorkflowException(message: String?, cause: Throwable? = null) : RuntimeException(message, cause)

class AssertException(val ruleName: String?, val fieldName: String?, message: String?) : WorkflowException(message)
