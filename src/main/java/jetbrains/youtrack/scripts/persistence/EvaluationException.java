/*
 * Unchecked exception that always prefixes its message and falls back to the cause's message when
 * it has none of its own.
 */
package jetbrains.youtrack.scripts.persistence;

/**
 * Exception class indicates that any parsing or rule evaluation exception occurred
 */
public class EvaluationException extends RuntimeException {

  public EvaluationException() {
    super();
  }

  public EvaluationException(String message) {
    super(message);
  }

  public EvaluationException(String message, Throwable cause) {
    super(message, cause);
  }

  public EvaluationException(Throwable cause) {
    super(cause);
  }

  public EvaluationException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }

  @Override
  public String getMessage() {
    String message = super.getMessage();
    // Fallback order: own message, then the cause's message, then fixed text. For example, new
    // EvaluationException(new Exception("x")) reports "Parsing or evaluation exception: x".
    message = message != null ? message : (getCause() != null ? getCause().getMessage() : "Uncategorized exception. Please see logs for details.");
    return "Parsing or evaluation exception: " + message;
  }
}
