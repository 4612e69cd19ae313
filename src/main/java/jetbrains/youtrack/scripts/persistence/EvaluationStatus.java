/*
 * Lets an evaluation report success or failure and exchange named output values.
 */
package jetbrains.youtrack.scripts.persistence;

public interface EvaluationStatus {
  void finished();

  void failed();

  Object getOutput(String outputName);

  void setOutput(String outputName, Object data);
}
