/*
 * Turns a configured list of script names into script sources, each backed by the classpath
 * resource "<name>.js" and stamped with this loader's version number and one shared read-only
 * flag. It also provides UTF-8 URL encoding and decoding for script file names.
 */
package jetbrains.youtrack.scripts.loader;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;

public class ScriptFilesLoader extends ScriptsLoader {

  private java.util.List<String> myNames;
  private boolean myReadOnlyScripts;

  @Override
  protected Iterable<ScriptSource> getScripts() {
    // The selection is built over getNames(), so the names must be set before scripts are
    // requested. If no resource matches a name, getResource returns null and that null URL is
    // passed on to ScriptFile.
    return ListSequence.fromList(getNames()).select(new ISelector<String, ScriptSource>() {
      public ScriptSource select(String name) {
        return new ScriptFile(name, ScriptFilesLoader.this.getClass().getClassLoader().getResource(name + ".js")).setVersion(versionNumber()).setReadOnly(getReadOnlyScripts());
      }
    });
  }

  public java.util.List<String> getNames() {
    return myNames;
  }

  public void setNames(java.util.List<String> value) {
    myNames = value;
  }

  public boolean getReadOnlyScripts() {
    return myReadOnlyScripts;
  }

  public void setReadOnlyScripts(boolean value) {
    myReadOnlyScripts = value;
  }

  /**
   * We must ensure that '*' character is encoded.
   *
   * @param decodedName file name that should be encoded in general
   * @return encoded file name
   */
  public static String encodeFileName(String decodedName) {
    try {
      String encodedName = URLEncoder.encode(decodedName, "UTF-8");
      // URLEncoder leaves '*' unencoded and turns spaces into '+', so "a b*c" first becomes
      // "a+b*c" and then "a+b%2Ac".
      if (encodedName != null && encodedName.indexOf("*") >= 0) {
        encodedName = encodedName.replace("*", "%2A");
      }
      return encodedName;
    } catch (UnsupportedEncodingException e) {
      // Every Java platform must support UTF-8, so this wrapper only turns the checked exception
      // into an unchecked one.
      throw new RuntimeException(e);
    }
  }

  public static String decodeFileName(String encodedName) {
    try {
      // Decoding reverses encodeFileName: "a+b%2Ac" becomes "a b*c" again.
      return URLDecoder.decode(encodedName, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }
}
