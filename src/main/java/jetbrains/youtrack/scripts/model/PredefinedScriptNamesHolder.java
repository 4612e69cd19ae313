/*
 * Asks the injected PredefinedScriptsAware whether a script's full name is predefined. The data
 * must be set before isPredefinedScriptName is called.
 */
package jetbrains.youtrack.scripts.model;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.scripts.persistence.ScriptImpl;

public class PredefinedScriptNamesHolder {
  private PredefinedScriptsAware myData;

  public boolean isPredefinedScriptName(Entity script) {
    // The name checked is the string form of ScriptImpl.getFullName, so it reads "pkg/name", or
    // "pkg->name" for MPS packages.
    return getData().isPredefinedScriptName(((ScriptImpl) DnqUtils.getPersistentClassInstance(script, "Script")).getFullName(script).toString());
  }

  public PredefinedScriptsAware getData() {
    return myData;
  }

  public void setData(PredefinedScriptsAware value) {
    myData = value;
  }
}
