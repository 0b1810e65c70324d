package welroren.secsignerext;

import java.io.Serializable;

import welroren.secpki.api.SecPKIRequest;

/**
 * A request of the administration console to the PKI server: the operation's name and its
 * arguments in the order the operation takes them.
 */
public class ConsoleRequest extends SecPKIRequest {
	private static final long serialVersionUID = 1L;
	private final String requestName;
	private final Serializable[] arguments;

	public ConsoleRequest(String requestName, Serializable... arguments) {
		this.requestName = requestName;
		this.arguments = arguments;
	}

	@Override
	public String getRequestName() {
		return requestName;
	}

	public Serializable[] getArguments() {
		return arguments;
	}
}
