package welroren.secsignerext;

/**
 * The PKI server's list of all trusted CAs ({@link welroren.secpki.bo.TrustedCA}).
 */
public class CAListResponse extends ListResponse {
	private static final long serialVersionUID = 1L;
}
