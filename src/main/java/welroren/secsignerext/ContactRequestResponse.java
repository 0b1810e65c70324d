/*
 * Response type that carries only the code and text held by SecPKIResponse, built either empty or
 * from both values.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public class ContactRequestResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100003L;

	public ContactRequestResponse() {
		super();
	}

	// Constructor
	public ContactRequestResponse(int responseCode, String responseText) {
		super(responseCode, responseText);
	}
}
