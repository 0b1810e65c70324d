package welroren.secsignerext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * MIME part that streams itself into a temporary file, optionally encrypted, while hashing its content.
 */
public class TempFilePart extends AbstractMimePart {

	private static final long serialVersionUID = -5798937204382453864L;

	private EncryptionSpec encryptionSpec;
	private byte[] encryptionKey;
	private File tempFile;
	private long bytesStreamed;

	/**
	 * Creates a new TempFilePart from the given enclosing parameter that stores its content unencrypted.
	 *
	 * @param parent
	 *            Enclosing parameter.
	 * @param tempFilePath
	 *            Temporary path to use.
	 */
	public TempFilePart(MimePart parent, File tempFilePath) {
		this(parent, tempFilePath, null, null);
	}

	/**
	 * Constructor for the TempFilePart object.
	 *
	 * @param parent      Enclosing parameter.
	 * @param tempFilePath       Temporary path to use.
	 * @param encrSpec The specification of the encryption method to use to encrypt the
	 *                 uploaded file content.
	 * @param encrKey  The encryption key to use to encrypt the uploaded file.
	 */
	public TempFilePart(MimePart parent, File tempFilePath, EncryptionSpec encrSpec, byte[] encrKey) {
		super(parent);
		tempFile = tempFilePath;
		encryptionSpec = encrSpec;
		encryptionKey = encrKey;
	}

	@Override
	public void parseBody(BufferedInputStream dataStream, IncomingHttpRequest request) throws IOException {
		EncryptingStream encrStream = null;
		// Content is encrypted only when both a spec and a key are given; otherwise it is written
		// as is.
		if (null != encryptionSpec && null != encryptionKey) {
			try {
				encrStream = new EncryptingStream(null, encryptionSpec, encryptionKey, true, false);
			} catch (Exception ex) {
				throw new IOException(
					"Could not prepare a stream to encrypt the content of a MIME part upload into a file: " + ex.getMessage(),
					ex);
			}
		}

		HashUtils hasher = new HashUtils();
		try {
			Logger.logSevere(
				"Streaming an uploaded file to the temporary file: " + tempFile.getAbsolutePath());
			// With encryption, the copy writes into the encryption stream, which forwards to this
			// file stream.
			OutputStream fos = new BufferedOutputStream(new FileOutputStream(tempFile));
			try {
				if (null != encrStream )
					encrStream.setOutputStream(fos);
				// bytesStreamed counts the bytes read from the request, before any encryption.
				bytesStreamed = StreamCopier.copy( dataStream, null != encrStream ? encrStream : fos,
						new HashAlgorithm[]{ hasher } );
				// Closed before the file stream, while the file is still open for its final output.
				if ( null != encrStream )
					encrStream.close();
			} finally {
				fos.close();
			}

			content = hasher.digest();
			encoder = hasher;

			Logger.logSevere( "Streamed " + bytesStreamed + " bytes into the " +
					( encrStream != null ? "encryption stream leading to the " : "" ) + "temporary file.");
		}
		catch (Exception ex) {
			// Any failure, including one from the encryption stream, is rethrown as IOException.
			throw new IOException( "Could not stream the temporary MIME part upload file: " + ex.getMessage(), ex);
		}
	}

	public long getBytesStreamed() {
		return bytesStreamed;
	}

	@Override
	public HttpContent getData() {
		return new FileDocumentItem(tempFile, getBytesStreamed(), true, getName(),
				getFilename(), content, encoder);
	}

}
