package welroren.secsignerext;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Contract for signing back ends. sign builds a new signature part from the mail structure, while
 * addSignature injects a signature into an existing part.
 */
public interface SignerService {

    /**
     * @param input one can provide a part containing the mail structure (text parts, text attachments and file attachments)
     * @return one part containing the signature (and maybe requested timestamps)
     */
    public abstract AbstractMimePart sign(MimePart input, IncomingHttpRequest originalRequest) throws IOException;

	/**
	 * Returns if the service is up and running. Performs initialization on demand.
	 *
	 * @return true if the service is up and running
	 */
	boolean isReady();

	/**
	 * Opens an InputStream for content.
	 *
	 * @param cidContent reference to content that should be read
	 * @return an InputStream which content should be read
	 */
	InputStream openStream(@NotNull ByteCodec cidContent) throws FileNotFoundException, RestException;

	/**
	 * @param part injects a signature to given part
	 */
	void addSignature(@NotNull HttpContent part, @NotNull ByteCodec content, boolean signatureVerificationRequired) throws ServiceException;

}
