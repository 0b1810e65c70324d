/*
 * Response type that carries only the code and text held by SecPKIResponse, built either empty or
 * from both values.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public class ContactDirectoryResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100006L;

	public ContactDirectoryResponse() {
		super();
	}

	// Constructor
	public ContactDirectoryResponse(int responseCode, String responseText) {
		super(responseCode, responseText);
	}
}
