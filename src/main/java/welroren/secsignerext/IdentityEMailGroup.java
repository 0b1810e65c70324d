/*
 * Supplies the identity default email group: a fixed map from pattern type ID to template base
 * name, whose keys are the pattern types this group supports. DefaultEMailGroup merges this map
 * with the OTP group's to find template files (base name plus a language suffix such as _en or _de
 * under /emailpattern/). It looks up or creates the group by type 2 in each organization and calls
 * configureTemplate to set the signer role.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Configures the identity default group and its default email pattern.
 *
 */
class IdentityEMailGroup extends DefaultEMailGroup {

	/**
	 * List of all supported email pattern type with the email pattern filenames which are available in the bundle resources.
	 */
	private static final Map<Integer, String> patternFilenames2;

	/**
	 * Initialize the filenames which are used to compose the email body.
	 */
	static {
		// Filled once at class load, then wrapped read-only, so callers of getPatternFilenames and
		// getPatternTypeIds cannot change the supported types.
		Map<Integer, String> patternFilenames = new HashMap<>();

		patternFilenames.put(1, "01_e-mail_address_validation");
		patternFilenames.put(2, "02_lock_secsign_id");
		patternFilenames.put(3, "03_restoration_code_validation");
		patternFilenames.put(9, "09_account_created");
		patternFilenames.put(10, "10_otp_per_mail");
		patternFilenames.put(11, "11_account_for_intern_user_created");
		patternFilenames.put(13, "13_account_imported");
		patternFilenames.put(14, "14_init_password_for_generated_certificate");
		patternFilenames.put(15, "15_signup_invitation");
		patternFilenames.put(16, "16_password_forgotten");
		patternFilenames.put(17, "17_sending_otp_by_mail_with_url_link");
		patternFilenames.put(42, "42_confirm_otp_to_register_account");
		patternFilenames.put(43, "43_confirm_otp_to_reset_password");
		patternFilenames.put(49, "49_softkey_will_expire");
		patternFilenames.put(50, "50_timestamp_quota_will_expire");
		patternFilenames.put(54, "54_requested_certificate_issued");
		patternFilenames.put(55, "55_smartcard_renewal_invitation");
		// Types 56 to 58 are also in SMS_PATTERN_TYPE_IDS, so isSmsPatternType reports them for an
		// additional SMS.
		patternFilenames.put(56, "56_general_confirmtion_with_sms_otp");
		patternFilenames.put(57, "57_new_telephone_number_confirmation_with_sms_otp");
		patternFilenames.put(58, "58_restoration_code_by_sms");
		patternFilenames.put(59, "59_changed_mobile_phone_number");
		patternFilenames.put(60, "60_login_permissions_verification");
		patternFilenames.put(61, "61_signature_contingent_invitation");
		patternFilenames.put(65, "65_certificate_signing_request");
		patternFilenames.put(66, "66_softkey_download_link");
		patternFilenames.put(67, "67_requested_certificate_rejected");
		patternFilenames.put(68, "68_general_confirmation_with_mail_otp");
		patternFilenames.put(74, "74_2fa_activation_link");

		patternFilenames2 = Collections.unmodifiableMap(patternFilenames);
	}

	public static Map<Integer, String> getPatternFilenames() {
		return patternFilenames2;
	}

	@Override
	protected Set<Integer> getPatternTypeIds() {
		// supportsPatternType reads this key set. checkGroupPatternTypes throws if another group
		// of the same org already checked one of these types.
		return patternFilenames2.keySet();
	}

	@Override
	protected String getDisplayName() {
		return "SecSign ID Default EMail Group";
	}

	@Override
	protected String getInternalName() {
		return "SecSignIDDefaultEMailGroup";
	}

	@Override
	public int getGroupType() {
		return 2;
	}

	@Override
	protected SignerTO configureTemplate(SignerTO template) {

		// Set the roles for some emails
		SignerTO.SignerRole role = SignerTO.SignerRole.SECSIGNID;
		// buildTemplate stores the pattern type ID as the sort order, so type 60 gets the ADMIN
		// role and every other type SECSIGNID.
		switch(template.getSortOrder()) {
			case 60 -> role = SignerTO.SignerRole.ADMIN;
			default -> {
			}
		}

		template.setRole(role);
		return template;
	}

	@Override
	protected SignerTO createTemplate() {
		return new SignerTO();
	}
}
