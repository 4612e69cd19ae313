/*
 * Keeps evaluation parameters per thread. Each thread sees only what it set itself, and remove()
 * should follow use on pooled threads.
 */
package jetbrains.youtrack.scripts.model;

import jetbrains.youtrack.scripts.sandbox.AbstractEvaluationParameters;

public class ParamsHolder {
  private ThreadLocal<AbstractEvaluationParameters> params = new ThreadLocal<AbstractEvaluationParameters>();

  public AbstractEvaluationParameters get() {
    return params.get();
  }

  public void set(AbstractEvaluationParameters params) {
    this.params.set(params);
  }

  public void remove() {
    params.remove();
  }
}
