/*
 * Finds script packages on the classpath under a root folder and turns each package's .js files
 * into script sources named after the package. Every package.json found marks a package root, and
 * scripts are assigned to a package by URL prefix.
 */
package jetbrains.youtrack.scripts.loader

import jetbrains.springframework.configuration.runtime.MyPathMatchingResourcePatternResolver

import org.springframework.core.io.DefaultResourceLoader
import org.springframework.core.io.Resource

class ScriptPackagesLoader(val rootFolderPath: String) : ScriptsLoader() {

  override val scripts: Iterable<ScriptSource>
    get() {
      // Ensures exactly one leading and trailing slash: "scripts" and "/scripts/" both become
      // "/scripts/".
      val f = (if (rootFolderPath.startsWith("/")) "" else "/") + rootFolderPath + if (rootFolderPath.endsWith("/")) "" else "/"
      val resolver = MyPathMatchingResourcePatternResolver(DefaultResourceLoader())
      val jsons = resolver.getResources("classpath*:${f}**/package.json")
      val scripts = resolver.getResources("classpath*:${f}**/*.js")

      return jsons.map { json ->
        val pathPrefix = json.url.toString().removeSuffix("package.json")
        val scriptsInPackage = scripts.filter { it.url.toString().startsWith(pathPrefix) }
        processPackage(pathPrefix, json, scriptsInPackage)
      }.flatten()
    }

  private fun processPackage(pathPrefix: String, json: Resource, scripts: Iterable<Resource>): Iterable<ScriptSource> {
    val packageJsonMarshaller = getPackageJsonMarshaller()
    val pkg = packageJsonMarshaller.unmarshall(json.inputStream)
    // A missing name aborts the whole listing, not just this package.
    val packageName = pkg.name ?: throw IllegalArgumentException("${json.url} does not declare package name")
    return scripts.
        map {
          // Name is the package name plus the path relative to the package root without ".js",
          // e.g. "sub/a.js" in package "p" gives "p/sub/a"; the title falls back to the package
          // name.
          ScriptFile("$packageName/${it.url.toString().removePrefix(pathPrefix).removeSuffix(".js")}", it.url).
              setVersion(0).
              setReadOnly(pkg.youTrackAttributes.readOnly).
              setAutoAttached(pkg.youTrackAttributes.autoAttached).
              setTitle(pkg.title ?: pkg.name)
        }
  }
}
