// Stand-in for the host's FreeMarker template loader (jetbrains.mps.webr.runtime.freemarker.ClasspathTemplateLoader):
// loads templates from the resources of a class loader.
package jetbrains.mps.webr.runtime.freemarker;

import freemarker.cache.URLTemplateLoader;

import java.net.URL;

public class ClasspathTemplateLoader extends URLTemplateLoader {
    private final ClassLoader classLoader;

    public ClasspathTemplateLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    @Override
    public URL getURL(String name) {
        return classLoader.getResource(name);
    }
}
