/*
 * Exposes Java static methods to scripts by defining them as functions on a Rhino environment
 * object. For every provider, each class-to-method-names entry is defined as read-only function
 * properties. setProviders must be called before init.
 */
package jetbrains.youtrack.scripts.persistence;

import java.util.List;
import java.util.Map;

import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.youtrack.api.workflow.context.ScriptEnvironmentMethodProvider;

import org.mozilla.javascript.ScriptableObject;

public class ScriptEnvironmentInitializer {

  private List<ScriptEnvironmentMethodProvider> providers;

  public void setProviders(List<ScriptEnvironmentMethodProvider> providers) {
    this.providers = providers;
  }

  public void init(final ScriptableObject environment) {
    ListSequence.fromList(providers).visitAll(new IVisitor<ScriptEnvironmentMethodProvider>() {
      public void visit(ScriptEnvironmentMethodProvider it) {
        Map<Class<?>, String[]> methods = it.getMethodsToPopulate();
        MapSequence.fromMap(methods).visitAll(new IVisitor<IMapping<Class<?>, String[]>>() {
          public void visit(IMapping<Class<?>, String[]> it) {
            // Rhino looks up methods with these names on the given class. READONLY stops scripts
            // from reassigning the defined functions.
            environment.defineFunctionProperties(it.value(), it.key(), ScriptableObject.READONLY);
          }
        });
      }
    });
  }
}
