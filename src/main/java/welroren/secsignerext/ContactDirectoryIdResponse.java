/*
 * Response type that carries the code and text held by SecPKIResponse plus an optional entry ID,
 * which is set only through its setter.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public class ContactDirectoryIdResponse extends SecPKIResponse {

	private static final long serialVersionUID = 20201026001L;
	/**
	 * Remains null unless setEntryId is called, so readers must allow for a missing ID.
	 */
	private Long entryId;
	
	public ContactDirectoryIdResponse() {
		super();
	}

	// Constructor
	public ContactDirectoryIdResponse(int responseCode, String responseText) {
		super(responseCode, responseText);
	}

	public Long getEntryId() {
		return entryId;
	}

	public void setEntryId(Long entryId) {
		this.entryId = entryId;
	}
}
