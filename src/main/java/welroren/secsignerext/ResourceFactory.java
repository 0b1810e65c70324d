package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Loads the files the program ships as resources of its code (e.g. www/secsignid/...).
 */
public class ResourceFactory {

    private final ClassLoader loader;

    public ResourceFactory() {
        this(ResourceFactory.class.getClassLoader());
    }

    public ResourceFactory(ClassLoader loader) {
        this.loader = loader;
    }

    private URL find(String name) {
        // names with parent references never leave the resource tree
        if (name == null || name.contains("..")) {
            return null;
        }
        return loader.getResource(StringUtil.removePrefix(name, "/"));
    }

    public boolean hasResource(String name) {
        URL url = find(name);
        return url != null && !url.getPath().endsWith("/");
    }

    /** The resource as content named like its file, or null when there is none. */
    public HttpContent loadResource(String name) throws IOException {
        URL url = find(name);
        if (url == null || url.getPath().endsWith("/")) {
            return null;
        }
        URLConnection con = url.openConnection();
        long modified = con.getLastModified();
        try (InputStream in = con.getInputStream()) {
            String fileName = name.substring(name.lastIndexOf('/') + 1);
            return new HttpContent(in.readAllBytes(), modified > 0 ? Long.valueOf(modified) : null, null, fileName, null, null);
        }
    }
}
