/*
 * Evaluates the bundled "initialscript.js" into the given scope, so its definitions exist before
 * any other script runs in that context. It then returns the same context for chaining.
 */
package jetbrains.youtrack.scripts.model;

import java.io.IOException;
import java.io.InputStreamReader;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class InitialScriptLoader {

  public static String INITIAL_SCRIPT = "initialscript.js";

  public static Context loadInitialScript(Context ctx, Scriptable scope) {
    try {
      ctx.evaluateReader(scope,
          new InputStreamReader(InitialScriptLoader.class.getResourceAsStream(INITIAL_SCRIPT)),
          INITIAL_SCRIPT, 1, null);
      return ctx;
    } catch (IOException e) {
      throw new RuntimeException("Exception when loading initial script ", e);
    }
  }
}
