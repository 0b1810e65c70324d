package welroren.secsignerext;

/**
 * Decides which file paths a client may request: files of a known type (by extension), with no
 * parent, current-directory or hidden segments. Where the file is looked up (the organisation's
 * layout, the server root, the shipped resources) is up to the web server.
 */
public final class FileAccessControl {

    private FileAccessControl() {
    }

    public static boolean isFileAccessAllowed(String path, Long orgId) {
        if (path == null || path.isEmpty() || path.contains("\\") || path.contains("\0")) {
            return false;
        }
        for (String segment : path.split("/")) {
            if (segment.startsWith(".")) {
                return false;
            }
        }
        return MimeUtil.isSafePath(path);
    }
}
