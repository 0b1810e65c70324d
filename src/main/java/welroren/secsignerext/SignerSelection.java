package welroren.secsignerext;

/**
 * Who signs a queued e-mail: the user ID the signature is made for, the (temporary) sign unit
 * that holds the key, whether it signs as a seal, and the micalg label of its hash algorithm.
 */
public class SignerSelection {

	private final Long userId;
	private final SignUnit signUnit;
	private final boolean useSeal;
	private final String label;

	public SignerSelection(Long userId, SignUnit signUnit, boolean useSeal, String label) {
		this.userId = userId;
		this.signUnit = signUnit;
		this.useSeal = useSeal;
		this.label = label;
	}

	public Long getUserId() {
		return userId;
	}

	/** The sign unit; the caller closes it once the e-mail is signed. */
	public SignUnit getSignUnit() {
		return signUnit;
	}

	public boolean getUseSeal() {
		return useSeal;
	}

	/** The micalg of a multipart/signed made with this signer, e.g. "sha-256". */
	public String getLabel() {
		return label;
	}
}
