/*
 * Response type that carries only the code and text held by SecPKIResponse, built either empty or
 * from both values.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public class ContactResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100001L;
	
	public ContactResponse() {
		super();
	}

	// Constructor
	public ContactResponse(int responseCode, String responseText) {
		super(responseCode, responseText);
	}
}
