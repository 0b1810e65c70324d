package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The tuples of document hash and signature that {@link SignatureVerificationService} verifies in
 * one batch, in the order of the results.
 */
public class SignatureHashes extends ArrayList<SignatureHashEntry> {

	private static final long serialVersionUID = 20261217001L;

	/**
	 * The batch of a REST request's "signaturesToVerify" list: each map holds "hash" (the document
	 * hash, Base64), "signature" (Base64) and optionally "documentid".
	 */
	public static SignatureHashes fromMaps(List<Map<String, Object>> maps) {
		SignatureHashes hashes = new SignatureHashes();
		for (Map<String, Object> map : maps) {
			String signature = MapUtils.getString(map, "signature");
			hashes.add(new SignatureHashEntry(MapUtils.getString(map, "hash"),
					null == signature ? null : Base64Util.decode(signature), MapUtils.getLong(map, "documentid", "documentId")));
		}
		return hashes;
	}
}
