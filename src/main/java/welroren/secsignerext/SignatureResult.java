package welroren.secsignerext;

/**
 * The outcome of one {@link SignatureRequest} once signed: the CMS signed data of the signature.
 */
public class SignatureResult {

	private final AtsSignedData atsData;

	public SignatureResult(AtsSignedData atsData) {
		this.atsData = atsData;
	}

	public AtsSignedData getAtsData() {
		return atsData;
	}
}
