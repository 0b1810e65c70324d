package welroren.secsignerext;

import java.io.IOException;

/**
 * Exception identifying an HTTP request that was not successful, but where there is a response, such as
 * an error message, with an error status code indicating a problem. Indicates such a status through its class type.
 */
public class HttpStatusException extends IOException {
	
	/**
	 * This value is fixed so that serialized instances stay readable after changes to the class.
	 */
	private static final long serialVersionUID = -3759359954140423904L;
	
	/** Storage for the error status. */
	private final int statusCode;
	
	/** Response for inspection. */
	private final HttpContent response;
	
	/**
	 * Constructor storing the status code and eventual error information from an HTTP response 
	 * @param msg Message to show
	 * @param statusCode Status code for the exception
	 * @param data Data to be saved (say the status code again and/or some error page body)
	 */
	public HttpStatusException(String msg, int statusCode, HttpContent data) {
		super(msg);
		this.statusCode = statusCode;
		// The response is kept as given for callers who catch the exception; the status code is
		// stored separately from it.
		this.response = data;
	}
	
	/** 
	 * Gets data of the response.
	 */
	public HttpContent getResponse() {
		return this.response;
	}

}
