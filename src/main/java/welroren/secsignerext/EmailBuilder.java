/*
 * Collects the settings of one email, then mails it to each recipient in turn. The add and set
 * methods only fill fields and return the builder for chaining, and send reads them all, so they
 * must be called before it. The constructor chooses where the content comes from: a numbered email
 * pattern type or an EmailContentBuilder. For each recipient, send resolves an address and a
 * language, derives signer flags from the attachments and the organisation's workflow config,
 * builds the message and mails it. getResult then returns the message built for the last recipient
 * processed.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WorkflowConf;

public class EmailBuilder {

	/**
	 * The organisation whose theme, workflow config and patterns are used. It is checked for null
	 * in the constructor, so send can rely on it.
	 */
	@NotNull
	private final Long orgId;
	/**
	 * Set to -1 by the content-builder constructor. send treats any value below 1 as having no
	 * pattern type.
	 */
	private final int patternType;
	/**
	 * Null with the pattern-type constructor, in which case send needs a patternType of at least
	 * 1.
	 */
	private final EmailContentBuilder contentBuilder;

	private String language;

	/**
	 * Created on first use, so it stays null if nothing was added, and is passed to
	 * EmailPatternUtils as it is.
	 */
	private Map<String, String> patterns;
	private Set<String> patternNames;
	/**
	 * Kept in insertion order and mailed in that order, so a recipient added twice is mailed
	 * twice.
	 */
	private List<InviteMailData> recipients;
	private String fromAddress;
	/**
	 * Null until the first attachment is added. Its flag makes the signer flags editable, and
	 * having any items makes them locked.
	 */
	private SigningInputList attachments;
	private Long signatureId;
	private String body;
	private String footer;

	/**
	 * Overwritten for each recipient that send does not skip, so it holds the last message built.
	 * It is null before send.
	 */
	private SignatureFieldTO result;

	private boolean logUsage;

	public EmailBuilder(@NotNull Long orgId, int patternType) {
		this(orgId, patternType, null);
	}
	
	public EmailBuilder(@NotNull Long orgId, @NotNull EmailContentBuilder contentBuilder) {
		this(orgId, -1, Objects.requireNonNull(contentBuilder, "Cannot create email builder. Email content builder is null"));
	}

	private EmailBuilder(@NotNull Long orgId, int patternType, @Nullable EmailContentBuilder contentBuilder) {
		this.orgId = Objects.requireNonNull(orgId, "Cannot create email builder. OrgId is null.");
		this.patternType = patternType;
		this.contentBuilder = contentBuilder;
	}
	
	public EmailBuilder addPatterns(Map<String, String> additionalValues) {
		if (additionalValues == null)
			return this;
		
		if (this.patterns == null)
			this.patterns = new HashMap<>();
		
		this.patterns.putAll(additionalValues);
		return this;
	}
	
	/**
	 * Unlike addPatterns, which ignores a null map, a null key is an error here, while a null
	 * value is stored. A repeated key replaces the earlier value.
	 */
	public EmailBuilder addPattern(String key, String value) {
		if (key == null) {
			throw new IllegalArgumentException("Cannot add pattern in email builder. Key is null.");
		}
		
		if (this.patterns == null)
			this.patterns = new HashMap<>();
		
		this.patterns.put(key, value);
		return this;
	}
	
	public EmailBuilder addPatternNames(Set<String> patternNames) { 
		if (patternNames == null)
			return this;
		
		if (this.patternNames == null)
			this.patternNames = new HashSet<>();
		
		this.patternNames.addAll(patternNames);
		return this;		
	}
	
	/**
	 * Every add*Recipient method ends here after wrapping its id or address in an InviteMailData.
	 */
	public EmailBuilder addRecipient(InviteMailData recipient) {
		if (recipient == null) {
			throw new IllegalArgumentException("Cannot add recipient in email builder. Recipient is null.");
		}
		
		if (this.recipients == null)
			this.recipients = new LinkedList<>();
		
		this.recipients.add(recipient);
		return this;
	}
	
	public EmailBuilder addUserRecipient(UserId recipientId) {
		if (recipientId == null) {
			throw new IllegalArgumentException("Cannot add recipient in email builder. Recipient User ID is null.");
		}
		return addRecipient(InviteMailData.ofUser(recipientId));
	}
	
	public EmailBuilder addUserRecipientWithLanguage(UserId recipientId, String language) {
		if (recipientId == null) {
			throw new IllegalArgumentException("Cannot add recipient in email builder. Recipient User ID is null.");
		}
		return addRecipient(InviteMailData.ofUserWithLanguage(recipientId, language));
	}
	
	public EmailBuilder addSecSignRecipient(SecSignID recipientId) {
		if (recipientId == null) {
			throw new IllegalArgumentException("Cannot add recipient in email builder. Recipient SecSign ID is null.");
		}
		return addRecipient(InviteMailData.ofSecSign(recipientId));
	}

	public EmailBuilder addSecSignRecipientWithLanguage(SecSignID recipientId, String language) {
		if (recipientId == null) {
			throw new IllegalArgumentException("Cannot add recipient in email builder. Recipient SecSign ID is null.");
		}
		return addRecipient(InviteMailData.ofSecSignWithLanguage(recipientId, language));
	}

	/**
	 * An empty address is rejected here. Recipients added by id get their address at send time and
	 * are skipped there if none is found.
	 */
	public EmailBuilder addEmailRecipient(String recipientAddress) {
		if (StringUtil.isNullOrEmpty(recipientAddress)) {
			throw new IllegalArgumentException("Cannot add recipient in email builder. Recipient email address is null or empty.");
		}
		return addRecipient(InviteMailData.ofEmail(recipientAddress));
	}
	
	public EmailBuilder setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
		return this;
	}
	
	public EmailBuilder enableUsageLog() {
		this.logUsage = true;
		return this;
	}
	
	public EmailBuilder addAttachment(SigningInput attachment) {
		if (attachment == null)
			return this;
		
		if (this.attachments == null) {
			this.attachments = new SigningInputList(attachment);
		} else {
			this.attachments.add(attachment);
		}
		return this;
	}
		
	public EmailBuilder addAttachments(List<SigningInput> attachments) {
		if (attachments == null)
			return this;
		
		if (this.attachments == null) {
			this.attachments = new SigningInputList(attachments);
		} else {
			this.attachments.addAll(attachments);
		}
		return this;
	}

	/**
	 * The items are added before the flag is copied. Only a raised flag is copied, so a flag set
	 * earlier is never cleared.
	 */
	public EmailBuilder addAttachmentSet(SigningInputList attachmentSet) {	
		if (attachmentSet == null)
			return this;

		addAttachments(attachmentSet.getItems());
		
		if (attachmentSet.isFlag()) {
			this.attachments.setFlag(true);
		}
		
		return this;
	}

	public EmailBuilder setSignatureId(Long signatureId) {
		this.signatureId = signatureId;
		return this;
	}
	
	public EmailBuilder setLanguage(String language) {
		this.language = language;
		return this;
	}

	public EmailBuilder setBody(String body) {
		this.body = body;
		return this;
	}

	public EmailBuilder setFooter(String footer) {
		this.footer = footer;
		return this;
	}
	
	public boolean send(Connection conn) throws EmailPatternException, ServiceException {
		return send(language, conn);
	}
	
	/**
	 * Both checks and the default-language lookup run before anything is mailed. If there are no
	 * recipients, or no content source, nothing is sent.
	 */
	public boolean send(String defaultLanguage, Connection conn) throws EmailPatternException, ServiceException {
		if (recipients == null || recipients.isEmpty()) {
			throw new ServiceException("Cannot send email with email pattern type '" + patternType + "' because no recipients are given.");
		}
		
		if (patternType < 1 && contentBuilder == null) {
			throw new ServiceException("Cannot send email. Neither an email pattern type id nor an email content builder are given.");
		}
		
		RequestContext rc = RequestContext.current();
		
		// The theme's default language wins over the server's language. Every recipient without a
		// language of its own then shares this fallback.
		if (defaultLanguage == null) {
			OrgDashboardSettings config = OrgThemeService.getThemeConfig(this.orgId, conn);
			String defaultThemeLanguage = StringUtil.defaultIfNull(config.getDefaultLang(), rc.getServerConfig().getLanguage());
			defaultLanguage = defaultThemeLanguage;
		}

		WorkflowConf conf;
		try {
			// The locator's services are built anew with the caller's connection, so the workflow
			// config is read through that connection; the request's session stays registered.
			ServiceLocator.getInstance().clearCache();
			ServiceLocator.getInstance().register(Connection.class, conn);
			conf = ServiceLocator.getInstance().getService(WorkflowConfigService.class).getConfig(this.orgId);
		} catch (RestException e) {
			throw new ServiceException("Could not load workflow config for org '" + this.orgId + 
				"' for pattern with type '" + patternType + "': " + e.getMessage(), e);
		}
		
		// The group type decides whether role-based flags apply below. For a content builder it is
		// the builder's content type, so content type 3 enables them too.
		int patternGroupType = -1;
		if (patternType > 0) {
			patternGroupType = DefaultEMailGroup.getGroupForPatternType(patternType).getGroupType();
		} else if (contentBuilder != null) {
			patternGroupType = contentBuilder.getPatternType();
		}

		// Starts true and is and-ed with each send result, so one failed send makes the whole call
		// return false.
		boolean success = true;
		for (InviteMailData to : recipients) {
			
			String recipientAddress;
			String recipientLanguage;
			// For user and SecSign ID recipients an explicit address wins over the profile address,
			// and an explicit language over the profile language, which wins over the default.
			if (to.getUserId() != null) {
				IdProfile profile = EmailPatternUtils.resolveProfile(to, conn);
				// For example, take a user recipient with no explicit address or language, whose
				// profile has an address but no language, and a default of 'de'. It is mailed at
				// the profile address in 'de'.
				recipientAddress = StringUtil.firstNonNull(to.getEmailAddress(), profile.getEmailAddress());
				recipientLanguage = StringUtil.firstNonNull(to.getLanguage(), profile.getLanguage(), defaultLanguage);
			} else {
				recipientLanguage = defaultLanguage;
				recipientAddress = to.getEmailAddress();
			}
			
			// Skipping a recipient only logs a warning and leaves success unchanged.
			if (StringUtil.isNullOrEmpty(recipientAddress)) {
				Logger.logWarning("No email addess known for email recipient " + to + ".");
				continue;
			}

			// These defaults hold for every group type. For group 3 with a role, editable is
			// replaced, and visible and required are set, from the config.
			SignerFlagsTO flags = new SignerFlagsTO();
			flags.setLabel(recipientLanguage);
			flags.setEditable(SigningInputList.isFlagged(attachments));
			flags.setLocked(!SigningInputList.isEmpty(attachments));
			flags.setOrder(ObjectUtils.defaultIfNull(conf.getOrder(), -1));
			
			// Each role reads its own download-link and attachment keys. Any other role keeps the
			// defaults for those two flags but still gets required from the config.
			if (patternGroupType == 3 && to.getRole() != null) {
				SignerTO.SignerRole role = to.getRole();
				switch (role){
				case SIGNER:
					flags.setEditable(conf.getBooleanValue("signer_mail_documents_as_download_link"));
					flags.setVisible(conf.getBooleanValue("signer_mail_documents_as_attachment"));
					break;
				case EXTERN_SIGNER:
					flags.setEditable(conf.getBooleanValue("external_user_mail_documents_as_download_link"));
					flags.setVisible(conf.getBooleanValue("external_user_mail_documents_as_attachment"));
					break;
				case WORKFLOW_STARTER:
					flags.setEditable(conf.getBooleanValue("workflow_starter_mail_documents_as_download_link"));
					flags.setVisible(conf.getBooleanValue("workflow_starter_mail_documents_as_attachment"));
					break;
				case WORKFLOW_MANAGER:
					flags.setEditable(conf.getBooleanValue("workflow_manager_mail_documents_as_download_link"));
					flags.setVisible(conf.getBooleanValue("workflow_manager_mail_documents_as_attachment"));
					break;
				case WORKFLOW_OBSERVER:
					flags.setEditable(conf.getBooleanValue("workflow_observer_mail_documents_as_download_link"));
					flags.setVisible(conf.getBooleanValue("workflow_observer_mail_documents_as_attachment"));
					break;
				default:
					break;
				}
				flags.setRequired(ObjectUtils.isTrue(conf.getRequired()));
			}
			
			// Errors on the pattern-type path propagate unchanged. Errors from the content
			// builder, including RestException, are wrapped in a ServiceException.
			if (patternType > 0) {
				result = EmailPatternUtils.buildEmailFromPatternType(to, this.signatureId, patternType, flags, this.fromAddress, 
						this.body, this.footer, this.patterns, this.patternNames, this.orgId, rc, conn);
			} else {
				try {
					result = EmailPatternUtils.buildEmailFromContentBuilder(to, flags, contentBuilder, this.fromAddress,
							this.body, this.footer, this.patterns, this.patternNames, this.orgId, rc, conn);
				} catch (ServiceException | EmailPatternException | RestException e) {
					throw new ServiceException("Could not send email for org '" + this.orgId + "' " +
						"with email content builder: " + e.getMessage(), e);
				}
			}

			// The compound &= still evaluates sendEmail for each recipient after an earlier
			// failure. The language is passed as its index from LanguageDao.
			success &= EmailPatternUtils.sendEmail(recipientAddress, result, attachments, LanguageDao.indexOfCode(recipientLanguage), rc);
		
			// The record links the recipient's SecSignID with use type 19. A failed save throws
			// with code 10 and ends the loop, so later recipients are not mailed, although earlier
			// ones already were.
			if (this.logUsage && to.getSecSignId() != null) {
				SecSignIdUseDao useDao = new SecSignIdUseDao(rc, null);
				SecSignIDUse usage = new SecSignIDUse();
				usage.setSecSignIdId(to.getSecSignId().getId());
				usage.setSecSignIDUseTypeId(Long.valueOf(19L));
				
				try {
					useDao.save(usage, conn);
				} catch (Exception ex) {
					throw new EmailPatternException("Could not log the sending of an email in the database: " + ex.getMessage(), 10, ex);
				}
			}
		}
		
		return success;
	}

	/**
	 * Null until send has built a message for some recipient.
	 */
	public SignatureFieldTO getResult() {
		return result;
	}
}
