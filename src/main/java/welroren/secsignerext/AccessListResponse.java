package welroren.secsignerext;

/**
 * The PKI server's list of access assignments of a Mandant or user group (for example
 * {@link welroren.secpki.bo.TrustedCAAccess}).
 */
public class AccessListResponse extends ListResponse {
	private static final long serialVersionUID = 1L;
}
