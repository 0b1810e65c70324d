package welroren.secsignerext;

import java.io.Serializable;

import welroren.pintan.bo.PinTanAdmin;
import welroren.pintan.bo.ResGetPinTanAdminAdmin;
import welroren.pintan.bo.ResWritePinTanAdmin;
import welroren.secpki.api.SecPKIRequest;

/**
 * The administration console's connection to the PKI server (https://host:port/SecPkiApi): sends
 * a request and returns the server's answer. The typed calls return null when the request failed;
 * the failure is logged.
 */
public interface ClientContext {

	/**
	 * @return the deserialized answer of the server.
	 */
	Serializable send(SecPKIRequest request) throws ServiceException;

	/**
	 * @param withCertificates true also loads the CA certificates.
	 */
	default CAListResponse getTrustedCAs(boolean withCertificates) {
		return call(new ConsoleRequest("GetTrustedCAs", Boolean.valueOf(withCertificates)), CAListResponse.class);
	}

	default ResGetPinTanAdminAdmin getPinTanAdmin() {
		return call(new ConsoleRequest("GetPinTanAdmin"), ResGetPinTanAdminAdmin.class);
	}

	default ResWritePinTanAdmin writePinTanAdmin(PinTanAdmin pinTanAdmin) {
		return call(new ConsoleRequest("WritePinTanAdmin", pinTanAdmin), ResWritePinTanAdmin.class);
	}

	/**
	 * Sends the request; a failure or an answer that is no object of the expected kind is logged
	 * and gives null.
	 */
	default <T> T call(SecPKIRequest request, Class<T> answerType) {
		try {
			final Serializable answer = send(request);
			if (answerType.isInstance(answer)) {
				return answerType.cast(answer);
			}
			Logger.logWarning(request.getRequestName() + " answered " + answer + " instead of a " + answerType.getSimpleName());
			return null;
		} catch (ServiceException e) {
			Logger.logWarning(request.getRequestName() + " failed: " + e.getMessage());
			return null;
		} catch (RuntimeException e) {
			Logger.logStackTraceWithMessage(e, request.getRequestName() + " failed");
			return null;
		}
	}
}
