package welroren.secsignerext;

import java.io.IOException;

/**
 * The environment of the signer running in a web page: its resources, the files it loads from the server and the
 * end of each request to the SecPKI server.
 */
public interface SecAppletContext extends TrustStoreProvider {

	/**
	 * @return the configuration archive of the signer.
	 */
	ImageResources getImageResources();

	/**
	 * Loads a file from the server the signer came from.
	 *
	 * @param path the path of the file relative to the signer's base.
	 * @return the content of the file.
	 * @throws IOException if the file cannot be loaded.
	 */
	byte[] loadResource(String path) throws IOException;

	/**
	 * Called when a request to the SecPKI server has been answered or has failed.
	 */
	void finishRequest();
}
