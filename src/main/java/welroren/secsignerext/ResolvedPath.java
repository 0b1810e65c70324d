package welroren.secsignerext;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Holds a requested file with its normalized absolute path and the root it must lie under. Callers
 * compare the two with Path.startsWith before using the file.
 */
public class ResolvedPath {
  private final File file;
  private final Path absolutePath;
  private final Path rootPath;

  public static ResolvedPath of(File file, Path rootPath) {
    return new ResolvedPath(file, rootPath);
  }

  /**
   * Constructor.
   * @param file to use with relative path
   * @param rootPath for validation
   */
  public ResolvedPath(File file, Path rootPath) {
    //will create system-absolute path and remove marker chars like /./
    this.file = file;
    this.absolutePath = Paths.get(file.getAbsoluteFile().toURI()).normalize();
    this.rootPath = rootPath;
  }

  public File getFile() {
    return this.file;
  }

  public Path getAbsolutePath() {
    return absolutePath;
  }

  public Path getRootPath() {
    return rootPath;
  }
}
