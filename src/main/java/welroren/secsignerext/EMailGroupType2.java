package welroren.secsignerext;

/**
 * The e-mail group types (emailgrouptype rows). The id is the emailgrouptypeid stored with each
 * e-mail group; the default groups return it from {@link DefaultEMailGroup#getGroupType()}.
 */
public final class EMailGroupType2 {

	private EMailGroupType2() {
	}

	/**
	 * Type of an e-mail group, selectable by name in the EMailTemplateGroup REST resource.
	 */
	public enum GroupType {

		/** Signature portal mails and workflow OTPs ({@link OtpEMailGroup}). */
		SIGNATURE_PORTAL(1),
		/** SecSign ID mails ({@link IdentityEMailGroup}). */
		SECSIGN_ID(2),
		/** Mobile app mails; only listed while the mobile service is enabled. */
		MOBILE(3);

		private final int id;

		GroupType(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}
	}
}
