package welroren.secsignerext;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;

import welroren.secpki.api.SecPKIRequest;

/**
 * The administration console's connection to the PKI API (https://host:port/SecPkiApi): posts each
 * request as a serialized Java object and reads the serialized answer. The server's certificate is
 * checked against the JVM's trust store (javax.net.ssl.trustStore).
 */
public class ConsoleApiConnection implements ClientContext {
	private static final String CONTENT_TYPE = "application/java-serialized-object";
	private final URL apiUrl;
	private final String orgShortName;
	private final int timeoutMillis;

	/**
	 * @param apiUrl for example https://pki.example:4443/SecPkiApi
	 * @param orgShortName set on requests that name no organisation.
	 */
	public ConsoleApiConnection(URL apiUrl, String orgShortName, int timeoutMillis) {
		this.apiUrl = apiUrl;
		this.orgShortName = orgShortName;
		this.timeoutMillis = timeoutMillis;
	}

	@Override
	public Serializable send(SecPKIRequest request) throws ServiceException {
		if (null == request.getOrgShortName()) {
			request.setOrgShortName(this.orgShortName);
		}
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) this.apiUrl.openConnection();
			con.setRequestMethod("POST");
			con.setConnectTimeout(this.timeoutMillis);
			con.setReadTimeout(this.timeoutMillis);
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", CONTENT_TYPE);
			con.setRequestProperty("Accept", CONTENT_TYPE);
			try (OutputStream os = con.getOutputStream(); ObjectOutputStream out = new ObjectOutputStream(os)) {
				out.writeObject(request);
			}
			final int status = con.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new ServiceException(status, request.getRequestName() + ": PKI server answered HTTP " + status);
			}
			try (InputStream is = new BufferedInputStream(con.getInputStream()); ObjectInputStream in = new ObjectInputStream(is)) {
				return (Serializable) in.readObject();
			}
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			throw new ServiceException(request.getRequestName() + " to " + this.apiUrl + " failed: " + e.getMessage(), e);
		} finally {
			if (null != con) {
				con.disconnect();
			}
		}
	}
}
