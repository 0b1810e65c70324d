package welroren.secsignerext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.jetbrains.annotations.NotNull;

/**
 * This class holds static helpers for serving files from below the working directory.
 */
public class FileLoader {

    /**
     * Opens a file as DownloadableFile from a given path
     *
     * @param filePath Path of the file
     * @return opened file
     * @throws IOException if file cannot be read or does not exist
     * @throws ServiceException if permission validation fails
     */
    @NotNull
    public static DownloadableFile openFile(String filePath) throws IOException, ServiceException {
        // The path is validated before any filesystem access, so a rejected path is never sized or
        // opened.
        validateFilePath(filePath);
        Path path = Paths.get(filePath);

        String fileName = FileNameUtils.getFileName(filePath);
        long size = Files.size(path);

        // The caller owns the returned stream and must close it.
        return new DownloadableFile(new FileInputStream(filePath), size, "UTF-8", fileName);
    }

    /**
     * This path validation ensures that only files relative to the server
     * folder can be accessed.
     *
     * @param filePath Absolute file path given by request uri
     * @return true, it path/file is valid and can be accessed
     * @throws ServiceException if validation fails and path is not valid / not allowed to access
     */
    public static boolean validateFilePath(String filePath) throws ServiceException {
        // Relative paths resolve against user.dir, and normalize removes "..". With user.dir
        // /srv/app, "/srv/app/../etc/x" becomes /etc/x and is rejected.
        Path normalizedPath = Paths.get(new File(filePath).getAbsoluteFile().toURI()).normalize();
        Path normalizedRootPath = Paths.get(new File(System.getProperty("user.dir")).getAbsoluteFile().toURI()).normalize();

        // Path.startsWith compares whole name elements, so /srv/app2 does not count as lying under
        // /srv/app.
        if (!normalizedPath.startsWith(normalizedRootPath)) {
            Logger.logError("Requested file '" + normalizedPath + "' is not a child of server root path.");
            throw new ServiceException("Requested file '" + filePath + "' cannot be loaded due to violated permissions");
        }
        return true;
    }

}
