package welroren.secsignerext;

import java.io.IOException;

/**
 * What a SecPKI client needs from where it runs: the files of its configuration, e.g. the CA certificate of the
 * SecPKI servers.
 */
public interface SecPkiClientConfig {

	/**
	 * @param path the path of the file, as the configuration names it.
	 * @return the content of the file.
	 * @throws IOException if the file cannot be read.
	 */
	byte[] loadFile(String path) throws IOException;
}
