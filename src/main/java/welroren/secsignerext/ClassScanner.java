/*
 * Gathers class names under a package from every class path root of the context class loader (or
 * this class's loader), reading jar entries or walking directories. It then loads each name
 * without initializing it and keeps those that carry the annotation. The recursive flag decides
 * whether subpackages count, and collect fills the shared names list for directory roots.
 */
package welroren.secsignerext;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Finds the classes of a package on the class path (directories and jars) that carry an annotation.
 */
public class ClassScanner {

    public static <T> List<Class<T>> findAnnotatedClasses(String packageName, Class<? extends Annotation> annotation, boolean recursive) throws RestException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ClassScanner.class.getClassLoader();
        }
        // Resource paths use slashes, so com.x.api becomes com/x/api.
        String path = packageName.replace('.', '/');
        List<String> names = new ArrayList<>();
        try {
            Enumeration<URL> roots = loader.getResources(path);
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        String entry = entries.nextElement().getName();
                        // For path a/b with recursive off, a/b/C.class is kept but a/b/c/D.class
                        // is not, because a slash follows the prefix. Cutting the 6 characters of
                        // .class and turning slashes into dots gives a.b.C.
                        if (entry.startsWith(path + '/') && entry.endsWith(".class")
                                && (recursive || entry.indexOf('/', path.length() + 1) < 0)) {
                            names.add(entry.substring(0, entry.length() - 6).replace('/', '.'));
                        }
                    }
                } else if ("file".equals(url.getProtocol())) {
                    // Roots of any other protocol are skipped. The file path is URL-decoded, so
                    // %20 in a directory name becomes a space.
                    collect(new File(URLDecoder.decode(url.getFile(), StandardCharsets.UTF_8)), packageName, recursive, names);
                }
            }
        } catch (IOException e) {
            throw new RestException("Cannot scan package " + packageName + " for classes", e);
        }
        List<Class<T>> result = new ArrayList<>();
        for (String name : names) {
            try {
                // Passing false for initialize keeps static initializers from running just for the
                // scan.
                Class<?> klass = Class.forName(name, false, loader);
                if (klass.isAnnotationPresent(annotation)) {
                    // The cast is unchecked, so the class reaches callers typed as T with no check
                    // that it is one.
                    result.add((Class<T>) klass);
                }
            } catch (Throwable e) {
                // A class that cannot be loaded (missing optional dependency) is no service.
                Logger.logDebug("Class scan skips " + name + ": " + e);
            }
        }
        return result;
    }

    private static void collect(File dir, String packageName, boolean recursive, List<String> names) {
        File[] files = dir.listFiles();
        // listFiles gives null when the path is no readable directory, and such a root adds no
        // names.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                if (recursive) {
                    collect(file, packageName + '.' + file.getName(), true, names);
                }
            } else if (file.getName().endsWith(".class")) {
                names.add(packageName + '.' + file.getName().substring(0, file.getName().length() - 6));
            }
        }
    }
}
