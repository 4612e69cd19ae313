/*
 * Delegates to another evaluation status. The constructor rejects null with a
 * NullPointerException, and the completion marks and all output reads and writes go straight to
 * the wrapped status.
 */
package jetbrains.youtrack.scripts.sandbox;

import jetbrains.youtrack.scripts.persistence.EvaluationStatus;

public class Status implements EvaluationStatus {
  private EvaluationStatus status;

  public Status(EvaluationStatus status) {
    if (status == null) throw new NullPointerException();
    this.status = status;
  }

  public void failed() {
    status.failed();
  }

  public void finished() {
    status.finished();
  }

  public Object getOutput(String key) {
    return status.getOutput(key);
  }

  public void setOutput(String key, Object value) {
    status.setOutput(key, value);
  }
}
