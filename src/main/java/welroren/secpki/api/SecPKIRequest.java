package welroren.secpki.api;

import java.io.Serializable;

/**
 * A request of the PKI protocol. It travels serialized (or as SOAP) to the PKI server, which
 * dispatches it by its name and answers with a {@link SecPKIResponse}.
 */
public abstract class SecPKIRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private String orgShortName;
	private String customerRequestId;
	private String account;
	private String pin;

	/** The name the server dispatches the request by. */
	public abstract String getRequestName();

	/** The response that reports an error with this request. */
	public SecPKIResponse getErrorResponse(int errorCode, String errorText) {
		return new SecPKIResponse(errorCode, errorText);
	}

	/** The short name of the organization the request is made for. */
	public String getOrgShortName() {
		return orgShortName;
	}

	public void setOrgShortName(String orgShortName) {
		this.orgShortName = orgShortName;
	}

	/** An identifier the customer gave the request, for the logs; null if none. */
	public String getCustomerRequestId() {
		return customerRequestId;
	}

	public void setCustomerRequestId(String customerRequestId) {
		this.customerRequestId = customerRequestId;
	}

	/** The account the request is made under; null if none. */
	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	/** The PIN of the account; null if none. */
	public String getPIN() {
		return pin;
	}

	public void setPIN(String pin) {
		this.pin = pin;
	}
}
