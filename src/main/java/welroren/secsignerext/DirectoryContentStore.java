package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Stores transferred content as files in one directory. Uploads first land in upload-*.tmp files,
 * and stored content goes into docCont-<id> files.
 */
public class DirectoryContentStore implements SignerService {

	/* path of the directory to store the uploaded file content */
	@NotNull
	protected final String directory;

	public DirectoryContentStore(@NotNull String directory) {
		this.directory = Objects.requireNonNull(directory,
				"No directory to store the content of the transferred files has been configured.");
	}

	/**
	 * Creates a part that streams the content of a MIME part into a new temporary file in the directory.
	 */

	@Override
	public AbstractMimePart sign(MimePart mimePart, IncomingHttpRequest incomingHttpRequest) throws IOException {
		// Each call creates a new, uniquely named temporary file in the directory.
		return new TempFilePart(mimePart, createTempFile());
	}

	public Set<String> listFilePaths() {
		return Arrays.stream(getDirectoryFile().listFiles()).
				map(f -> f.getAbsolutePath()).collect(Collectors.toSet());
	}

	/**
	 * Returns the path of the directory to store the uploaded file content.
	 */
	public String getDirectory() {
		return directory;
	}

	/**
	 * Returns the directory where uploaded files are temporarily stored.
	 */
	protected File getDirectoryFile() {
		return new File(getDirectory());
	}

	/**
	 * Create a temp file to store the uploaded file content.
	 */
	public File createTempFile () throws IOException {
		Logger.logSevere("Creating a temporary file for the uploaded file in " +
			getDirectory());
		return File.createTempFile("upload-"
			, ".tmp", getDirectoryFile());
	}

	/**
	 * Always returns <code>false</code>.
	 */

	@Override
	public boolean isReady() {
		return false;
	}

	/**
	 *
	 * @param contentId id of the uploaded file content.
	 * @return {@link java.io.File} representing where the content of the uploaded file is stored.
	 */
	protected File getContentFile(long contentId) {
		// Example: content id 42 maps to the file docCont-42 in the directory.
		return new File(getDirectoryFile(), "docCont-" + contentId);
	}

	@NotNull
	protected InputStream openContentStream(long contentId) throws FileNotFoundException {
		File file = getContentFile(contentId);
		return new FileInputStream(file);
	}

	@Override
	public InputStream openStream(@NotNull ByteCodec info) throws FileNotFoundException, RestException {
		return openContentStream(info.getId().longValue());
	}

	@Override
	public void addSignature(@NotNull HttpContent docItem, @NotNull ByteCodec codec, boolean isFirst) throws ServiceException {
		writeContent(docItem, codec.getId().longValue(), isFirst);
	}

	private final void writeContent(HttpContent docItem, long contentId, boolean isFirst) throws ServiceException {
		File targetFile = getContentFile(contentId);
		// Existing content is never overwritten, so a second write for the same id fails.
		if(targetFile.exists())
			throw new ServiceException("The intended file " + targetFile.getAbsolutePath() + " to store the " +
					"content of the transferred file already exists.");
		try {
			if(docItem instanceof FileDocumentItem) {
				FileDocumentItem fileDoc = (FileDocumentItem) docItem;
				// Renaming moves the upload file away. It is done only for the first write and
				// only when allowed; every other case copies the file.
				if (isFirst && fileDoc.isRenameAllowed()) {
					// No need to transfer the content. Simply rename the temporary file created during the upload.
					Logger.logSevere("Renaming the document's content file already created during the upload from " +
							fileDoc.getTempFile().getName() + " to " + targetFile.getName());
					if (!fileDoc.getTempFile().renameTo(targetFile))
						throw new IOException("Renaming " + fileDoc.getTempFile().getName() + " to " + targetFile.getName() + " failed.");
				} else {
					// otherwise copy the content of the temporary file
					long streamed = StreamCopier.copy(new FileInputStream(fileDoc.getTempFile()), new FileOutputStream(targetFile));
					Logger.logSevere("Copied " + streamed + " bytes from temp file " + fileDoc.getTempFile().getName() + " to permanent file " + targetFile.getName());
				}
			}
			else {
				// Items not backed by a file are written from their in-memory content.
				long streamed = StreamCopier.copy(new ByteArrayInputStream(docItem.getContent()),
						new FileOutputStream(targetFile));
				Logger.logSevere("Store " + streamed + " bytes for uploaded file '" + docItem.getFileName() + "' in permanent file " + targetFile.getName() );
			}
		}
		catch (Exception e) {
			// Any failure, including I/O, surfaces as ServiceException naming the target path.
			throw new ServiceException("Could not write the file " + targetFile.getAbsolutePath() + " to store the " +
					"content of the transferred file: " + e.getMessage(), e);
		}
	}
}
