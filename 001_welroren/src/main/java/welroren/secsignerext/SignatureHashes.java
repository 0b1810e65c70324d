package welroren.secsignerext;

import java.util.ArrayList;

/**
 * The tuples of document hash and signature that {@link SignatureVerificationService} verifies in
 * one batch, in the order of the results.
 */
public class SignatureHashes extends ArrayList<SignatureHashEntry> {

	private static final long serialVersionUID = 20261217001L;
}
