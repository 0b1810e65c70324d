package welroren.secsignerext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/**
 * Reading and writing whole files.
 */
public final class FileUtil {

    private FileUtil() {
    }

    public static byte[] readBytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    public static byte[] readBytes(String path) throws IOException {
        return readBytes(new File(path));
    }

    /** At most the first maxBytes bytes of the file. */
    public static byte[] readBytes(File file, int maxBytes) throws IOException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return in.readNBytes(maxBytes);
        }
    }

    public static byte[] readBytes(String path, int maxBytes) throws IOException {
        return readBytes(new File(path), maxBytes);
    }

    /** Writes the bytes to the file, replacing it; missing parent directories are created. */
    public static void writeBytes(File file, byte[] data) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (null != parent && !parent.isDirectory()) {
            Files.createDirectories(parent.toPath());
        }
        Files.write(file.toPath(), data);
    }

    public static void writeBytes(String path, byte[] data) throws IOException {
        writeBytes(new File(path), data);
    }

    /** Appends the bytes to the end of the file, creating it if absent. */
    public static void appendBytes(File file, byte[] data) throws IOException {
        Files.write(file.toPath(), data, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /**
     * The named file from the directory dir (if given and present there), else from the working folder, else the
     * resource of that name on the class path.
     */
    public static byte[] readResource(String name, String dir) throws IOException {
        File file = null == dir ? new File(name) : new File(dir, name);
        if (file.isFile()) {
            return readBytes(file);
        }
        if (new File(name).isFile()) {
            return readBytes(new File(name));
        }
        String resource = name.replace(File.separatorChar, '/');
        try (InputStream in = FileUtil.class.getClassLoader().getResourceAsStream(resource.startsWith("/") ? resource.substring(1) : resource)) {
            if (null == in) {
                throw new IOException("File not found: " + file.getPath());
            }
            return in.readAllBytes();
        }
    }
}
