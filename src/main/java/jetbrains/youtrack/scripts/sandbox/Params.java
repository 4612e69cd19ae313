/*
 * Delegates to another set of evaluation parameters. The constructor rejects null with a
 * NullPointerException, and each lookup goes to the wrapped instance unchanged.
 */
package jetbrains.youtrack.scripts.sandbox;

import java.util.Map;

public class Params extends AbstractEvaluationParameters {
  private AbstractEvaluationParameters params;

  public Params(AbstractEvaluationParameters params) {
    if (params == null) throw new NullPointerException();
    this.params = params;
  }

  public String get(String name) {
    return params.get(name);
  }

  public boolean contains(String name) {
    return params.contains(name);
  }

  public Map<String, String> getMap() {
    return params.getMap();
  }
}
