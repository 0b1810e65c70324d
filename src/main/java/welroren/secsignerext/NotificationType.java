/*
 * Enumerates the kinds of workflow notification, each carrying a tag string that fromTag resolves
 * back to the constant and, for most constants, a message id used to fetch localized text. The
 * static block builds both lookup maps once, after all constants exist. localizedText chains the
 * message-id lookup into WorkflowMessages.getText and falls back to an empty string with a
 * warning.
 */
package welroren.secsignerext;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public enum NotificationType {
	
	REMIND_USER_ABOUT_SIGNATURE("REMIND_USER_ABOUT_SIGNATURE"),
	STATUS_USER_OPEN_SIGN_REQUESTS("STATUS_USER_OPEN_SIGN_REQUESTS"),
	STATUS_EXTERNAL_SIGNER_OPEN_SIGN_REQUESTS("STATUS_EXTERNAL_SIGNER_OPEN_SIGN_REQUESTS"),
	/**
	 * The tag differs from the constant name, so fromTag resolves this constant only from
	 * "INFORM_USER_ABOUT_SIGNATURE".
	 */
	INFORM_SIGNER_ABOUT_SIGNATURE("INFORM_USER_ABOUT_SIGNATURE"),
	INFORM_SIGNER_ABOUT_DELEGATION("INFORM_SIGNER_ABOUT_DELEGATION"),
	WORKFLOWSTATUS_CHANGED("WORKFLOWSTATUS_CHANGED"),
	WORKFLOW_EDITED("WORKFLOW_EDITED"),
	INACTIVE_PORTFOLIOS("INACTIVE_PORTFOLIOS"),
	WORKFLOW_APPROVAL_NEEDED("WORKFLOW_APPROVAL_NEEDED"),
	WAITING_FOR_PLACEHOLDERS("WAITING_FOR_PLACEHOLDERS"),
	INFORM_EXTERNAL_SIGNATURE("INFORM_EXTERNAL_SIGNATURE"),
	INFORM_EXTERNAL_ABOUT_DELEGATION("INFORM_EXTERNAL_ABOUT_DELEGATION"),
	INFORM_EXTERNAL_ABOUT_DOWNLOAD("INFORM_EXTERNAL_ABOUT_DOWNLOAD"),
	REMIND_EXTERNAL_SIGNATURE("REMIND_EXTERNAL_SIGNATURE"),
	CLOSURE("CLOSURE"),

	INFORM_STARTER_ABOUT_CREATED_NOT_STARTED_WORKFLOW("INFORM_STARTER_ABOUT_CREATED_NOT_STARTED_WORKFLOW"),
	INFORM_STARTER_ABOUT_DELETION("INFORM_STARTER_ABOUT_DELETION"),
	INFORM_STARTER_ABOUT_EID_MISMATCH("INFORM_STARTER_ABOUT_EID_MISMATCH");

	public final String tagName;
	/**
	 * Filled in the static block rather than the constructor because an enum constructor cannot
	 * touch its enum's non-constant static fields; every tag here is distinct, so no entry
	 * overwrites another.
	 */
	private static final Map<String, NotificationType> BY_TAG;
	
	public static final Map<NotificationType, String> messageIds;
	static {
		BY_TAG = new HashMap<>();
		messageIds = new EnumMap<>(NotificationType.class);
		for (NotificationType type : NotificationType.values()) {
			BY_TAG.put(type.tagName, type);
		}
		// STATUS_USER_OPEN_SIGN_REQUESTS and STATUS_EXTERNAL_SIGNER_OPEN_SIGN_REQUESTS get no
		// entry, so messageIds.get returns null for them.
		messageIds.put(REMIND_USER_ABOUT_SIGNATURE, "93000016");
		messageIds.put(INFORM_SIGNER_ABOUT_SIGNATURE, "93000017");
		messageIds.put(INFORM_SIGNER_ABOUT_DELEGATION, "93000018");
		messageIds.put(WORKFLOWSTATUS_CHANGED, "93000019");
		messageIds.put(WORKFLOW_EDITED, "93000020");
		messageIds.put(INACTIVE_PORTFOLIOS, "93000021");
		messageIds.put(WORKFLOW_APPROVAL_NEEDED, "93000022");
		messageIds.put(WAITING_FOR_PLACEHOLDERS, "93000023");
		messageIds.put(INFORM_EXTERNAL_SIGNATURE, "93000024");
		messageIds.put(INFORM_EXTERNAL_ABOUT_DELEGATION, "93000025");
		messageIds.put(INFORM_EXTERNAL_ABOUT_DOWNLOAD, "70004752");
		messageIds.put(REMIND_EXTERNAL_SIGNATURE, "93000026");
		messageIds.put(CLOSURE, "93000027");
		messageIds.put(INFORM_STARTER_ABOUT_DELETION, "70004753");
		messageIds.put(INFORM_STARTER_ABOUT_EID_MISMATCH, "71000425");
		messageIds.put(INFORM_STARTER_ABOUT_CREATED_NOT_STARTED_WORKFLOW, "70000576");

	}
	
	NotificationType(String tag) {
		this.tagName = tag;
	}
	
	public static NotificationType fromTag(String tag) {
		// Returns null for an unknown tag, and also for a null tag, since a HashMap lookup accepts
		// a null key.
		return(BY_TAG.get(tag));
	}

	public static String localizedText(NotificationType notificationType, String localeId, Long tenantId) {
		String messageId = NotificationType.messageIds.get(notificationType);
		String text = WorkflowMessages.getText(messageId, localeId, tenantId);
		// A missing translation yields an empty string rather than null, after logging which
		// message id and locale were looked up.
		if (text == null) {
			Logger.logWarning("Did not find a localized string for tag '" + messageId + "' for language '" + localeId + "'.");
			text = "";
		}
		return(text);
	}
}
