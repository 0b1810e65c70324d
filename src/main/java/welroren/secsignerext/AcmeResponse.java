package welroren.secsignerext;

/**
 * The parts of an ACME server's reply that the ACME client reads: the Replay-Nonce for the next
 * request, the Location and Link headers, the body parsed as JSON (when the server sent
 * application/json) and the raw body.
 */
public class AcmeResponse {

	private final String nonce;

	private final String location;

	private final String[] links;

	private final JsonObject json;

	private final byte[] body;

	/**
	 * @param nonce the first Replay-Nonce header value, or null.
	 * @param location the first Location header value, or null.
	 * @param links all Link header values, or null.
	 * @param json the body parsed as JSON, or null when it is no JSON.
	 * @param body the raw body, or null when the reply had none.
	 */
	public AcmeResponse(String nonce, String location, String[] links, JsonObject json, byte[] body) {
		this.nonce = nonce;
		this.location = location;
		this.links = links;
		this.json = json;
		this.body = body;
	}

	/** The nonce to put into the protected header of the next request. */
	public String getNonce() {
		return nonce;
	}

	/** The URL of the created resource (account or order), or null. */
	public String getLocation() {
		return location;
	}

	/** The JSON body, or null when the reply was no application/json. */
	public JsonObject getJson() {
		return json;
	}

	/** The raw body, e.g. the PEM certificate chain. */
	public byte[] getBody() {
		return body;
	}
}
