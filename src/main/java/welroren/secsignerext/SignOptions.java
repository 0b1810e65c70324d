package welroren.secsignerext;

/**
 * How the desktop signer's {@link SignerEngine} opens a key: the password of the key store and the
 * label the key is shown with.
 */
public class SignOptions {

	private final String password;
	private final String label;

	/**
	 * @param password the password of the key store; null for a store without one.
	 * @param label the label of the key for the user, or null to show the name of its certificate.
	 */
	public SignOptions(String password, String label) {
		this.password = password;
		this.label = label;
	}

	public String getPassword() {
		return password;
	}

	public String getLabel() {
		return label;
	}
}
