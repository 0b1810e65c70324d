package welroren.secsignerext;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.UploadPartRequest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

/**
 * MIME part that encrypts and streams itself to an Amazon S3 object via a multipart upload
 * of temporary part files while hashing its content.
 */
public class S3MultipartPart extends AbstractMimePart {

	private static final long serialVersionUID = -9178002698939913634L;

	private String tempDirectory;
	private EncryptionSpec encryptionSpec;
	private byte[] encryptionKey;
	private AmazonS3 s3Client;
	private String bucketName;
	private String objectKey;
	private long bytesUploaded;

	/**
	 * Creates a new <code>S3MultipartPart</code> from the given enclosing parameter.
	 *
	 * @param parent Enclosing MIME part.
	 * @param tempDir Temporary directory to write the part files to.
	 * @param encrSpec The specification of the encryption method to use to encrypt the
	 *                 uploaded file content.
	 * @param encrKey  The encryption key to use to encrypt the uploaded file.
	 * @param s3       The Amazon S3 client to upload with.
	 * @param bucket   The bucket to upload into.
	 * @param key      The object key to upload to.
	 */
	public S3MultipartPart(MimePart parent, String tempDir, EncryptionSpec encrSpec, byte[] encrKey,
						   AmazonS3 s3, String bucket, String key) {
		super(parent);
		tempDirectory = tempDir;
		encryptionSpec = encrSpec;
		encryptionKey = encrKey;
		s3Client = s3;
		bucketName = bucket;
		objectKey = key;
	}

	@Override
	public void parseBody(BufferedInputStream dataStream, IncomingHttpRequest request) throws IOException {
		// Unlike TempFilePart, encryption is not optional here.
		EncryptingStream encrStream;
		try {
			encrStream = new EncryptingStream( null, encryptionSpec, encryptionKey, true, false );
		} catch (Exception ex) {
			throw new IOException(
					"Could not prepare a stream to encrypt the content of a MIME part upload for S3 upload: " + ex.getMessage(),
					ex);
		}

		Logger.logSevere("Initiating a multipart upload to the temporary Amazon S3 object key " + objectKey + ".");
		InitiateMultipartUploadRequest initRequest = new InitiateMultipartUploadRequest(bucketName, objectKey);
		// Every part below is uploaded under this upload id.
		String uploadId = s3Client.initiateMultipartUpload(initRequest).getUploadId();
		try {

		HashUtils hasher = new HashUtils();
		// S3 part numbers start at 1.
		int partNum = 1;
		LinkedList<PartUploader> uploaders = new LinkedList<>();
		boolean eof = false;
		// Each pass writes one part file holding at most 5 MiB of input (5242880 = 5 × 1024 ×
		// 1024). It starts that part's upload in a background thread while the next part is read.
		while(!eof) {
			File partFile = null;
			OutputStream fos = null;
			try {
				partFile = File.createTempFile("upload-", ".tmp", new File(tempDirectory));

				Logger.logSevere( "Streaming part " + partNum + " of an uploaded file to the temporary file: " + partFile.getAbsolutePath());
				fos = new BufferedOutputStream(new FileOutputStream(partFile));
				encrStream.setOutputStream(fos);
				// each part holds up to 5 MiB; a shorter part is the last one
				long bytesStreamed = StreamCopier.copy(dataStream, encrStream, 5242880L, false,
						new HashAlgorithm[]{hasher});
				// Counts input bytes before encryption, not the encrypted bytes sent to S3.
				bytesUploaded += bytesStreamed;
				// A short read marks the end. Input of exactly n × 5 MiB therefore ends with a
				// final part holding 0 input bytes.
				if(bytesStreamed < 5242880L) {
					eof = true;
					Logger.logSevere( "Received the final " + bytesStreamed + " bytes of the uploaded file.");
					// Closed only after the last read, while the last part file is still open, so
					// its final output goes into that part.
					encrStream.close();
				}
				fos.close();

				Logger.logSevere("Streamed " + bytesStreamed + " bytes into the encryption stream leading to the temporary file for S3 upload.");

				UploadPartRequest uploadRequest = new UploadPartRequest();
				uploadRequest.setBucketName(bucketName);
				uploadRequest.setKey(objectKey);
				uploadRequest.setPartNumber(partNum);
				uploadRequest.setUploadId(uploadId);
				uploadRequest.setFile(partFile);
				// The part size is the length of the encrypted file, which can differ from
				// bytesStreamed.
				uploadRequest.setPartSize(partFile.length());
				uploadRequest.setLastPart(eof);

				PartUploader uploader = new PartUploader(uploadRequest);
				uploaders.add(uploader);
				uploader.start();

				partNum++;
			}
			catch (Exception ex) {
				if(fos != null) {
					try {
						fos.close();
					} catch (IOException closeEx) {
						ex.addSuppressed(closeEx);
					}
				}
				if(partFile != null) {
					partFile.delete();
				}
				throw new IOException("Could not encrypt the temporary MIME part upload file for S3: " + ex.getMessage(), ex);
			}
		}

		content = hasher.digest();
		encoder = hasher;

		LinkedList<PartETag> eTags = new LinkedList<>();
		// Joined in start order, so the ETags are listed in ascending part number, as the
		// completion request needs.
		for(PartUploader uploader : uploaders) {
			Logger.logSevere(
					"Waiting for " + uploader.getPartNumber() + ". part to finish uploading into S3.");
			try {
				uploader.join();
			} catch (InterruptedException ex) {
				throw new IOException("Interrupted while waiting for the S3 upload of part " + uploader.getPartNumber() +
						" to finish: " + ex.getMessage(), ex);
			}
			eTags.add(uploader.getPartETag());
		}

		Logger.logSevere("Completing the multipart upload to Amazon S3.");
		CompleteMultipartUploadRequest compRequest = new CompleteMultipartUploadRequest(
				bucketName, objectKey, uploadId, eTags);
		try {
			s3Client.completeMultipartUpload(compRequest);
		}
		catch (Exception ex) {
			throw new IOException("Could not complete the Amazon S3 multipart upload: " + ex.getMessage(), ex);
		}
		Logger.logSevere("Multipart upload to Amazon S3 completed.");
		} catch (IOException | RuntimeException failure) {
			try {
				s3Client.abortMultipartUpload(new AbortMultipartUploadRequest(bucketName, objectKey, uploadId));
			} catch (RuntimeException abortEx) {
				failure.addSuppressed(abortEx);
			}
			throw failure;
		}
	}

	public long getBytesUploaded() {
		return bytesUploaded;
	}

	@Override
	public HttpContent getData() {
		return new S3DocumentItem(objectKey, getBytesUploaded(), true, getName(),
				getFilename(), content, encoder);
	}

	/**
	 * Uploads one part and deletes its file once uploadPart has returned or thrown.
	 */
	private class PartUploader extends Thread {
		private UploadPartRequest request;
		private PartETag partETag;

		private PartUploader(UploadPartRequest request) {
			// Named with a running id so parallel part uploads can be told apart in the logs.
			setName("S3Uploader-" + ThreadNames.nameOf(this) + ">" + ThreadNames.nextId());
			this.request = request;
		}

		public PartETag getPartETag() {
			return partETag;
		}

		public int getPartNumber() {
			return request.getPartNumber();
		}

		@Override
		public void run() {
			Logger.logSevere("Uploading part " + request.getPartNumber() + " to Amazon S3.");
			File partFile = request.getFile();
			try {
				partETag = s3Client.uploadPart(request).getPartETag();
			} finally {
				Logger.logSevere("Deleting the temporary file " + partFile.getAbsolutePath() + " since its upload to S3 has ended.");
				partFile.delete();
			}
		}
	}
}
