package welroren.mobile.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * The state of a contact request.
 */
public class CntReqStatusType extends Entity {
	private static final long serialVersionUID = 20261217085L;

	private static final String[] attributeNames = {
		"name",
		"description",
	};


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/** Sent and not yet answered by the recipient. */
	public static final Long REQUESTED = 1L;
	/** Waiting for confirmation. */
	public static final Long PENDING = 2L;
	/** Accepted; the users are contacts. */
	public static final Long ACCEPTED = 3L;
	/** Rejected by the recipient. */
	public static final Long REJECTED = 4L;
}
