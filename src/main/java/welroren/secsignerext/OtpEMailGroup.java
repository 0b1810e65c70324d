package welroren.secsignerext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.secsignerext.WorkflowTaskTO.WorkflowType;

/**
 * Configures the signature portal default group (workflow mails and workflow OTPs) and its default email pattern.
 *
 */
class OtpEMailGroup extends DefaultEMailGroup {

	/**
	 * List of all supported email pattern type with the email pattern filenames which are available in the bundle resources.
	 */
	private static final Map<Integer, String> patternFilenames2;

	static {
		Map<Integer, String> patternFilenames = new HashMap<>();

		patternFilenames.put(22, "22_workflow_otp_per_mail");
		patternFilenames.put(23, "23_workflow_signer_invitation");
		patternFilenames.put(24, "24_workflow_signer_reminder");
		patternFilenames.put(25, "25_workflow_signer_replaced");
		patternFilenames.put(26, "26_workflow_step_postponed");
		patternFilenames.put(27, "27_workflow_starter_signer_reminded");
		patternFilenames.put(28, "28_workflow_starter_step_expired");
		patternFilenames.put(29, "29_workflow_starter_eid_name_mismatch");
		patternFilenames.put(46, "46_archived_portfolios_deleted");
		// Types 71 and 72 are also in SPECIAL_PATTERN_TYPE_IDS (push notification of a signature approval).
		patternFilenames.put(71, "71_signature_approval_subject");
		patternFilenames.put(72, "72_signature_approval_message");

		patternFilenames2 = Collections.unmodifiableMap(patternFilenames);
	}

	public static Map<Integer, String> getPatternFilenames() {
		return patternFilenames2;
	}

	@Override
	protected Set<Integer> getPatternTypeIds() {
		return patternFilenames2.keySet();
	}

	@Override
	protected String getDisplayName() {
		return "Signature Portal Default EMail Group";
	}

	@Override
	protected String getInternalName() {
		return "SignaturePortalDefaultEMailGroup";
	}

	@Override
	public int getGroupType() {
		return 1;
	}

	@Override
	protected SignerTO configureTemplate(SignerTO template) {

		// Mails to the workflow starter and the OTP mail of external signers get their own role; the admin
		// gets the archive deletion notice. All other mails go to step signers.
		SignerTO.SignerRole role = SignerTO.SignerRole.SIGNER;
		WorkflowType workflowType = WorkflowType.WORKFLOW;
		switch(template.getSortOrder()) {
			case 22 -> {
				role = SignerTO.SignerRole.EXTERN_SIGNER;
				workflowType = WorkflowType.USER_RELATED;
			}
			case 23 -> workflowType = WorkflowType.WORKFLOW_START;
			case 27, 28, 29 -> role = SignerTO.SignerRole.WORKFLOW_STARTER;
			case 46 -> {
				role = SignerTO.SignerRole.ADMIN;
				workflowType = WorkflowType.USER_RELATED;
			}
			default -> {
			}
		}

		template.setRole(role);
		((WorkflowTaskTO) template).setRole(workflowType);
		return template;
	}

	@Override
	protected SignerTO createTemplate() {
		return new WorkflowTaskTO();
	}
}
