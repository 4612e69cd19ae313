/*
 * Supplies CommonJS module sources to Rhino from Script entities in the database instead of from
 * URLs. Each requested id is rewritten to a package path and parsed into a ScriptFullName. Short
 * API aliases are remapped, and the configured API version is pinned for scripting-API packages.
 * The matching script's stored text is returned as the module source.
 */
package jetbrains.youtrack.scripts.persistence;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;

import org.mozilla.javascript.commonjs.module.provider.ModuleSource;
import org.mozilla.javascript.commonjs.module.provider.ModuleSourceProvider;
import org.mozilla.javascript.commonjs.module.provider.UrlModuleSourceProvider;

public class ScriptSourceProvider extends UrlModuleSourceProvider {
  private int apiVersion;
  private Entity mainPackageLanguage;

  public ScriptSourceProvider(final URI root, int apiVersion, Entity mainPackageLanguage) {
    // The single root is the only privileged URI, and null means there are no fallback URIs.
    super(ListSequence.fromListAndArray(new ArrayList<URI>(), new URI[]{root}), null);
    this.apiVersion = apiVersion;
    this.mainPackageLanguage = mainPackageLanguage;
  }

  @Override
  protected ModuleSource loadFromUri(URI uri, URI base, Object validator) throws IOException, URISyntaxException {
    // Sources returned below carry a non-null validator, so a module already loaded is answered
    // with NOT_MODIFIED and its cached copy is kept.
    if (validator != null) {
      return ModuleSourceProvider.NOT_MODIFIED;
    }
    String uriString = uri.toString();
    // The bare ids "kotlin" and "kotlin-workflow-api" have no '/', so they are expanded to package
    // paths that ScriptFullName can parse, for example "@jetbrains/kotlin/kotlin".
    if (equalsKotlin(uriString, "kotlin")) {
      uriString = "@jetbrains/kotlin/kotlin";
    } else if (equalsKotlinWorkflowApi(uriString, "kotlin-workflow-api")) {
      uriString = "@jetbrains/kotlin-workflow-api/kotlin-workflow-api";
    }
    ScriptFullName sfn = new ScriptFullName(uriString);
    // "v1/entities" parses to package "v1" and name "entities", and is redirected to
    // "@jetbrains/youtrack-scripting-api/entities". "v1/import/x" is handled the same way with the
    // import package.
    if (equalsV1(sfn.getPkg(), "v1")) {
      sfn = new ScriptFullName("@jetbrains/youtrack-scripting-api", sfn.getName());
    } else if (equalsV1Import(sfn.getPkg(), "v1/import")) {
      sfn = new ScriptFullName("@jetbrains/youtrack-scripting-api-import", sfn.getName());
    }
    // Only the two scripting-API packages get apiVersion. Every other package keeps version 0 for
    // the lookup.
    if (equalsScriptingApi(sfn.getPkg(), "@jetbrains/youtrack-scripting-api") ||
        equalsScriptingApiImport(sfn.getPkg(), "@jetbrains/youtrack-scripting-api-import")) {
      sfn.setVersion(apiVersion);
    }
    Entity script = ScriptImpl.find(sfn);
    if (EntityOperations.equals(script, null)) {
      // For example, this throws "Script @jetbrains/youtrack-scripting-api/foo not found" when no
      // matching entity exists.
      throw new IllegalArgumentException("Script " + sfn + " not found");
    }
    // The validator argument is true, which makes later requests for this module take the
    // NOT_MODIFIED branch.
    return new ModuleSource(new StringReader(PrimitiveAssociationSemantics.getBlobAsString(script, "script")),
        null, uri, base, true);
  }

  private static boolean equalsKotlin(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

  private static boolean equalsKotlinWorkflowApi(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

  private static boolean equalsV1(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

  private static boolean equalsV1Import(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

  private static boolean equalsScriptingApiImport(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

  private static boolean equalsScriptingApi(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }
}
