/*
 * Pairs a File with a caller-supplied Path and an absolute, normalized form of the file's
 * location, computed once when the object is built.
 */
package welroren.secsignersigg;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileLocator {
	private final File file;
	private final Path normalizedPath;
    private final Path path;

    public static FileLocator create(File file, Path path) {
		return new FileLocator(file, path);
	}
	
    public FileLocator(File file, Path path) {
		this.file = file;
		// Resolves relative files against the working directory through a file URI, then drops "."
		// and ".." segments without resolving symbolic links; a null file throws
		// NullPointerException here.
		this.normalizedPath = Paths.get(file.getAbsoluteFile().toURI()).normalize();
        this.path = path;
	}

    public File getFile() {
		return file;
	}

	public Path getNormalizedPath() {
		return normalizedPath;
	}

	public Path getPath() {
		return path;
	}

}
