/*
 * Decides whether a script's full-name string belongs to the predefined scripts.
 */
package jetbrains.youtrack.scripts.model;

public interface PredefinedScriptsAware {
  boolean isPredefinedScriptName(String scriptName);
}
