package welroren.secsignerext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Reading whole files.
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
}
