package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.EMailGroup;
import welroren.bo.EMailPattern;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;

/**
 * Static helping functions to build up an email message based on an email pattern.
 */
public class EmailPatternUtils {

	/**
	 * Builds up and returns an {@link welroren.secsignerext.EmailBuilder} based on the given email pattern type.
	 *
	 * @param emailPatternTypeId The type of the email pattern.
	 * @param orgId              The organisation id.
	 * @return Returns the {@link welroren.secsignerext.EmailBuilder}.
	 */
	public static EmailBuilder createBuilder( int emailPatternTypeId, @NotNull Long orgId ) {
		// The builder takes the organisation id first and the pattern type second, the reverse of
		// this method's parameter order.
		return new EmailBuilder( orgId, emailPatternTypeId );
	}

	/**
	 * Builds up and returns an {@link welroren.secsignerext.EmailBuilder} based on the given email pattern type and
	 * email address.
	 *
	 * @param emailPatternTypeId The type of the email pattern.
	 * @param emailAddress       The email address to set.
	 * @param orgId              The organisation id.
	 * @return Returns the {@link welroren.secsignerext.EmailBuilder}.
	 */
	public static EmailBuilder createBuilderWithAddress( int emailPatternTypeId, String emailAddress,
                                                         @NotNull Long orgId ) {
		return createBuilder( emailPatternTypeId, orgId ).addEmailRecipient( emailAddress );
	}

	/**
	 * Builds up and returns an {@link welroren.secsignerext.EmailBuilder} based on the given email content builder.
	 *
	 * @param contentBuilder The email content builder.
	 * @param emailAddress   The email address to set.
	 * @param orgId          The organisation id.
	 * @return Returns the {@link welroren.secsignerext.EmailBuilder}.
	 */
	public static EmailBuilder createBuilderForContent( @NotNull EmailContentBuilder contentBuilder,
                                                        String emailAddress, @NotNull Long orgId ) {
		return new EmailBuilder( orgId, contentBuilder ).addEmailRecipient( emailAddress );
	}

	/**
	 * Sends a generated email to the given email address.
	 *
	 * @param emailAddress     The email address to generate an email to.
	 * @param emailPatternSpec The email pattern spec to build up the email based on.
	 * @param attachments      The list of documents to attach to the email.
	 * @param languageId       The index of the language to generate the email in.
	 * @param requestContext   The request context, which wraps services required to send an email.
	 * @return Returns the result of sending the email, or false if nothing has been done because the given email
	 * address is null or empty.
	 * @throws EmailPatternException Thrown if the email pattern type is meant for SMS or push notifications.
	 * @throws ServiceException      Thrown if something has failed while trying to send the email.
	 */
	public static boolean sendEmail(
		String emailAddress, SignatureFieldTO emailPatternSpec, SigningInputList attachments,
		int languageId, RequestContext requestContext
	) throws EmailPatternException, ServiceException {
		Integer pTypeId = emailPatternSpec.getTypeId();
		// The type checks run before the address check, so an SMS or push pattern type throws with
		// error code 14 even when the address is empty.
		if (DefaultEMailGroup.isSmsPatternType(emailPatternSpec.getTypeId()) )
			throw new EmailPatternException(
				"Can't send email to Address '" + emailAddress + "' because the emailPatternTypeId is " +
				"for SMS and not email.", 14);
		if(DefaultEMailGroup.isSpecialPatternType(emailPatternSpec.getTypeId())) {
			throw new EmailPatternException(
				"Can't send email to Address '" + emailAddress + "' because the emailPatternTypeId is " +
				"for push notification and not email.", 14);
		}
		// A null or empty address is not an error. It is logged and reported as false, and the
		// mail service is never called.
		if (StringUtil.isNullOrEmpty( emailAddress )) {
			Logger.logWarning(
				"Cannot send an email with attachment generated from email pattern with ID '"
					+ pTypeId + "' because email address is null or empty.");
			return false;
		}
		Logger.logInfo(
			"Sending an email to address '" + emailAddress + "' created from email pattern with ID "
				+ pTypeId + " for language '"+ LanguageDao.codeOf(languageId)+"' (" + languageId + ") with "
				+ SigningInputList.size( attachments ) + " attachments" );
		// The sender label defaults to the configured sender address. It is replaced only by a
		// spec label that has text.
		String emailLabel;
		try {
			SmtpConfigTO mailConfig = requestContext.getSmtpConfigProvider().getSmtpConfig();
			emailLabel = mailConfig == null ? null : mailConfig.getSenderEmail();
		} catch (SQLException e) {
			throw new ServiceException("Cannot read the mail settings: " + e.getMessage(), e);
		}
		if(StringUtil.hasText(emailPatternSpec.getLabel()))
			emailLabel = emailPatternSpec.getLabel();
		// The spec's own documents are merged into the given attachments before sending.
		return requestContext.sendMail( emailAddress, emailPatternSpec.getTitle(),
			emailPatternSpec.getSubtitle(), emailLabel,
			SigningInputList.toArray( SigningInputList.merge( attachments, emailPatternSpec.getDocs( ) ) ) );
	}

	/**
	 * Builds up, a {@link SignatureFieldTO} object based on the given email pattern type.
	 * WARNING: Setting the <code>label</code> property reflects the sender's address. The label should be
	 * used to set a custom subject.
	 *
	 * @param emailRecipient    The recipient of the email.
	 * @param patternTypeId     The email pattern type id to find an email pattern in the database.
	 * @param emailConfig       The email configuration.
	 * @param replacementTags   The email template tags and their values.
	 * @param sentDocumentNames The documents attached to the email.
	 * @param emailOrgGroupId   The organisation id.
	 * @param requestContext    Wrapper for all kind of services.
	 * @param connection        The database connection.
	 * @return Returns an {@link SignatureFieldTO} object filled with the generated email data and its caption and
	 * label fields set accordingly.
	 * @throws EmailPatternException Thrown if no email pattern could be loaded for the given type.
	 * @throws ServiceException      Thrown if the email group could not be loaded or the email could not be
	 *                               created.
	 */
	public static SignatureFieldTO buildEmail(
		@NotNull InviteMailData emailRecipient, int patternTypeId, @NotNull SignerFlagsTO emailConfig,
		Map<String, String> replacementTags, Set<String> sentDocumentNames, @NotNull Long emailOrgGroupId,
		RequestContext requestContext, Connection connection
	) throws EmailPatternException, ServiceException {
		// A null group id selects the default group of the pattern type. Subject and both
		// overrides stay unset.
		return buildEmailFromPatternType(
			emailRecipient, null, patternTypeId, emailConfig, null, null, null,
			replacementTags, sentDocumentNames, emailOrgGroupId, requestContext, connection);
	}

	/**
	 * Builds up, a {@link SignatureFieldTO} object based on the given email pattern type.
	 * WARNING: Setting the <code>label</code> property reflects the sender's address. The label should be
	 * used to set a custom subject.
	 *
	 * @param invite                The recipient of the email.
	 * @param emailGroupId          The group id of the email pattern. If null, the default group of the pattern type
	 *                              is used.
	 * @param patternTypeId         The email pattern type id to find an email pattern in the database.
	 * @param emailConfig           The email configuration.
	 * @param subject               The label to be set in the returned {@link SignatureFieldTO} instance.
	 * @param tagValuesOverride     Optional text passed on to the template parameters.
	 * @param signatureTextOverride The text to be shown as signature information in the email.
	 * @param replacementTags       The email template tags and their values.
	 * @param sentDocumentNames     The documents attached to the email.
	 * @param emailOrgGroupId       The organisation id.
	 * @param requestContext        Wrapper for all kind of services.
	 * @param connection            The database connection.
	 * @return Returns an {@link SignatureFieldTO} object filled with the generated email data and its caption and
	 * label fields set accordingly.
	 * @throws EmailPatternException Thrown if no email pattern could be loaded for the given type.
	 * @throws ServiceException      Thrown if the email group could not be loaded or the email could not be
	 *                               created.
	 */
	public static SignatureFieldTO buildEmailFromPatternType(
		@NotNull InviteMailData invite, @Nullable Long emailGroupId, int patternTypeId, @NotNull SignerFlagsTO emailConfig, String subject,
		String tagValuesOverride, String signatureTextOverride, Map<String, String> replacementTags,
		Set<String> sentDocumentNames, @NotNull Long emailOrgGroupId, RequestContext requestContext,
		Connection connection
	) throws EmailPatternException, ServiceException {
		// Each check throws NullPointerException, and its message is built only when the check
		// fails.
		Objects.requireNonNull( invite,
			() -> "Cannot get email pattern for email pattern type id '" + patternTypeId  + "'. Email recipient is null.");
		Objects.requireNonNull( emailOrgGroupId,
			() -> "Cannot get email pattern for email pattern type id '" + patternTypeId  + "'. OrgId is null.");
		Objects.requireNonNull( emailConfig,
			() -> "Cannot get email pattern for email pattern type id '" + patternTypeId  + "'. Email config is null.");

		// The resolved default group id is also used for the pattern lookup below, not only for
		// loading the group.
		if(emailGroupId == null)
			emailGroupId = DefaultEMailGroup.getDefaultEMailGroupId(patternTypeId, emailOrgGroupId);

		EMailGroup group;
		try {
			group = ServiceLocator.getInstance().getService(EMailGroupService.class).getEMailGroup(emailGroupId, emailOrgGroupId);
		}
		catch ( ServiceException | SQLException | RestException ex ) {
			// Service, SQL and REST failures while loading the group all surface as
			// ServiceException, with the cause kept.
			throw new ServiceException("Could not load email group with ID '" + emailGroupId + "' for pattern " +
					"with type '" + patternTypeId + "': " + ex.getMessage(), ex);
		}

		// wrapTagKeys rewrites the caller's map in place, so replacementTags holds %-wrapped keys
		// from here on.
		EmailPatternFactory.TemplateParams templateParams = new EmailPatternFactory.TemplateParams(
				tagValuesOverride, wrapTagKeys(replacementTags),
				buildTagValues(emailConfig, group, connection),
				sentDocumentNames);
		// The language index comes from the code held in the config label. findPattern falls back
		// from there if that language has no pattern.
		SignerTO emailPattern = loadPatternTo(
			patternTypeId, emailGroupId, LanguageDao.indexOfCode( emailConfig.getLabel() ),
			emailOrgGroupId);
		// A signature override replaces the stored body. Below, it also selects the template path
		// even for an inactive pattern.
		if(StringUtil.hasText(signatureTextOverride))
			emailPattern.setSignature(signatureTextOverride.getBytes());

		boolean isSms = DefaultEMailGroup.isSmsPatternType(patternTypeId);
		// SMS patterns always take the plain replacement path. Any other type uses the template
		// builder when the pattern is active or a signature override is given.
		if(!isSms && (ObjectUtils.isTrue(emailPattern.getActive()) || StringUtil.hasText(signatureTextOverride))) {
			SignatureFieldTO tmp;
			try {
				tmp = EmailPatternFactory.buildEmailPattern(emailPattern, emailConfig, group, invite, templateParams, requestContext, connection);
			} catch (RestException ex) {
				throw new ServiceException("Could not create email with new format", ex);
			}

			// A subject with text overrides whatever label the builder set.
			if(StringUtil.hasText(subject))
				tmp.setLabel(subject);
			return tmp;
		}

		// Reached for SMS patterns and for inactive patterns without a signature override.
		Logger.logInfo(
				"Replacing tags in email pattern with type id '" + patternTypeId + "': "
					+ (replacementTags == null ? Collections.emptySet() : replacementTags.keySet()));

		SignatureFieldTO email = toEmail(
			emailPattern, isSms, templateParams);

		// Failures while copying the group's sender fields are only logged. The email is still
		// returned with whatever had been set before the failure.
		try {
			email.setLabel(group.getSenderAddress());
			email.setCaption(group.getSenderSms());
			email.setRequired(isSms);
		}
		catch (Exception ex) {
			Logger.logStackTrace(ex);
		}

		// Applied after the sender address, so a subject with text always wins over it.
		if( StringUtil.hasText( subject ) )
			email.setLabel(subject);

		return email;
	}

	/**
	 * Builds up, a {@link SignatureFieldTO} object based on the given email content builder.
	 * WARNING: Setting the <code>label</code> property reflects the sender's address. The label should be
	 * used to set a custom subject.
	 *
	 * @param invite                The recipient of the email.
	 * @param emailConfig           The email configuration.
	 * @param contentBuilder        The builder of the email content.
	 * @param subject               The label to be set in the returned {@link SignatureFieldTO} instance.
	 * @param tagValuesOverride     Optional text passed on to the template parameters.
	 * @param signatureTextOverride The text to be shown as signature information in the email.
	 * @param replacementTags       The email template tags and their values.
	 * @param sentDocumentNames     The documents attached to the email.
	 * @param emailOrgGroupId       The organisation id.
	 * @param requestContext        Wrapper for all kind of services.
	 * @param connection            The database connection.
	 * @return Returns an {@link SignatureFieldTO} object filled with the generated email data and its caption and
	 * label fields set accordingly.
	 * @throws EmailPatternException Thrown if building the email fails.
	 * @throws ServiceException      Thrown if loading the email group or building the email fails.
	 * @throws RestException         Thrown if loading the email group or building the email fails.
	 */
	public static SignatureFieldTO buildEmailFromContentBuilder(
		@NotNull InviteMailData invite, @NotNull SignerFlagsTO emailConfig, @NotNull EmailContentBuilder contentBuilder,
		String subject, String tagValuesOverride, String signatureTextOverride,
		Map<String, String> replacementTags, Set<String> sentDocumentNames, @NotNull Long emailOrgGroupId,
		RequestContext requestContext, Connection connection
	) throws EmailPatternException, ServiceException, RestException {
		Objects.requireNonNull( invite,
			() -> "Cannot get email pattern for email with content builder. Email recipient is null.");
		Objects.requireNonNull( emailOrgGroupId,
			() -> "Cannot get email pattern for email with content builder. OrgId is null.");
		Objects.requireNonNull( emailConfig,
			() -> "Cannot get email pattern for email with content builder. Email config is null.");
		Objects.requireNonNull( contentBuilder,
			() -> "Cannot get email pattern for email with content builder. Email content builder is null.");

		// This path always uses the default group for the builder's pattern type and has no SMS
		// branch. REST failures are not wrapped here.
		EMailGroup group = ServiceLocator.getInstance().getService(EMailGroupService.class)
			.getDefaultEMailGroup(Long.valueOf(contentBuilder.getPatternType()), emailOrgGroupId);

		EmailPatternFactory.TemplateParams templateParams = new EmailPatternFactory.TemplateParams(
			tagValuesOverride, wrapTagKeys(replacementTags),
			buildTagValues( emailConfig, group, connection),
			sentDocumentNames);

		// The builder receives the language code from the config label as is, not a language
		// index.
		SignerTO emailPattern = contentBuilder.build(
			emailConfig.getLabel(), emailOrgGroupId);
		if(StringUtil.hasText(signatureTextOverride))
			emailPattern.setSignature(signatureTextOverride.getBytes());

		SignatureFieldTO email = EmailPatternFactory.buildEmailPattern(emailPattern, emailConfig, group, invite,
			templateParams, requestContext, connection);

		if( StringUtil.hasText( subject ) )
			email.setLabel(subject);

		return email;
	}

	/**
	 * Takes the tags in the input and returns them with the prefix and suffix '%' added to each key.
	 * @param tags The tags to prefix and suffix with %.
	 * @return Returns the input tags back with %-prefixed and suffixed keys.
	 */
	@NotNull
	private static Map<String, String> wrapTagKeys(Map<String, String> tags) {
		// Null yields an empty map, not null.
		if(tags == null)
			return Collections.emptyMap();

		// Iterates over a copy of the keys because the loop removes and adds keys in the same map.
		// Example: NAME becomes %NAME%. Keys that start or end with % are left as they are. The
		// map must be modifiable whenever a key needs wrapping.
		for(String key: new ArrayList<>(tags.keySet())) {
			if(!key.startsWith("%") && !key.endsWith("%")) {
				String value = tags.remove( key );
				tags.put( '%' + key + '%', value );
			}
		}
		return tags;
	}

	/**
	 * Takes the given email template and converts it into an {@link SignatureFieldTO} object.
	 * @param emailTemplate The template pattern to convert.
	 * @param isSms True if the pattern is meant for an SMS.
	 * @param templateParams The parameters to replace in the template.
	 * @return Returns the converted {@link SignatureFieldTO}.
	 */
	private static SignatureFieldTO toEmail(
			SignerTO emailTemplate, boolean isSms, EmailPatternFactory.TemplateParams templateParams) {
		// The subject is built as plain text and the body as HTML. A pattern without a signature
		// gets an empty body.
		String subject = EmailPatternFactory.buildPlainBody(emailTemplate.getSubject(), templateParams);
		String body = EmailPatternFactory.buildHtmlBody(emailTemplate.getSignature() != null
				? new String(emailTemplate.getSignature(), StandardCharsets.UTF_8) : "", templateParams, isSms, true);

		return SignatureFieldTO.of(emailTemplate.getSortOrder(), subject, body);
	}

	/**
	 * Finds the email pattern for the given type and language and converts it into a transfer object.
	 *
	 * @param emailPatternTypeId The email pattern type id to find an email pattern in the database.
	 * @param emailGroupId       The group id of the email pattern.
	 * @param languageId         The language to find the email pattern for.
	 * @param organisationId     The organisation where to find the email pattern.
	 * @return Returns the converted email pattern.
	 * @throws EmailPatternException Thrown if no email pattern could be found or converted.
	 */
	public static SignerTO loadPatternTo( int emailPatternTypeId, @NotNull Long emailGroupId,
										  int languageId, @NotNull Long organisationId ) throws EmailPatternException {
		EMailPattern storedEmailPattern = findPattern( emailPatternTypeId, emailGroupId, languageId, organisationId );
		SignerTO patternTo;
		try {
			patternTo = DefaultEMailGroup.buildTemplate( storedEmailPattern );
		} catch ( ServiceException ex ) {
			throw new EmailPatternException( "Cannot convert email pattern BO to email pattern TO: " + ex.getMessage(), ex );
		}
		// The type is set from the requested type id, not taken from the stored pattern.
		patternTo.setSortOrder( emailPatternTypeId );
		return patternTo;
	}

	/**
	 * Finds and returns an email pattern instance in the database based on the given (email pattern) type and language.
	 * If no instance is found for the given type and language, we try to find one for english, and if that's also
	 * unsuccessful, we try to find any instance of the email pattern.
	 *
	 * @param emailPatternTypeId The email pattern type id to find an email pattern in the database.
	 * @param emailGroupId    The group id of the email pattern.
	 * @param languageId        The language to find the email pattern for.
	 * @param organisationId            The organisation where to find the email pattern.
	 * @return Returns the found email pattern BO object.
	 * @throws EmailPatternException Thrown if any kind of error has occurred, so that no email pattern instance could
	 *                               be found in the database.
	 */
	private static EMailPattern findPattern( int emailPatternTypeId, @NotNull Long emailGroupId,
											int languageId, @NotNull Long organisationId ) throws EmailPatternException {
		EMailGroupService emailGroupService;
		EMailPattern storedEmailPattern = null;

		try {
			// Failing to get the service aborts the search; no fallback is tried.
			emailGroupService = ServiceLocator.getInstance().getService(EMailGroupService.class);
		} catch ( RestException E ) {
			throw new EmailPatternException( E.getMessage(), E );
		}

		// Lookup failures are only logged and count as not found, so the fallbacks below still
		// run.
		try {
			storedEmailPattern = emailGroupService.getEMailPatternByTypeAndLanguage(emailPatternTypeId,
                    languageId, emailGroupId, organisationId);
		} catch ( Exception ignored ) {
			Logger.logSevere("Could not find an email pattern instance with email pattern type id '"
				+ emailPatternTypeId + "' and language id '" + languageId + "': " + ignored.getMessage());
		}
		if ( storedEmailPattern != null )
			return storedEmailPattern;

		// Second try is English. It is skipped when the requested language already is English.
		int englishIndex = LanguageDao.indexOfCode("en" );
		if(languageId != englishIndex) {
			try {
				Logger.logSevere("Getting english language version of email pattern");
				storedEmailPattern = emailGroupService.getEMailPatternByTypeAndLanguage(emailPatternTypeId,
						englishIndex, emailGroupId, organisationId);
			} catch ( Exception ignored ) {
				Logger.logSevere("Could not find an email pattern instance with email pattern type id '"
					+ emailPatternTypeId + "' and language id '" + englishIndex + "': " + ignored.getMessage());
			}
		}
		if ( storedEmailPattern != null )
			return storedEmailPattern;

		// Last try is any language of the type in the organisation. This lookup does not use the
		// group id.
		try {
			storedEmailPattern = emailGroupService.getEMailPatternByType(emailPatternTypeId, organisationId);
		} catch ( Exception ignored ) {
			Logger.logSevere("Could not find email pattern instance with email pattern type id '"
				+ emailPatternTypeId + "' in any language: " + ignored.getMessage());
		}
		if ( storedEmailPattern != null )
			return storedEmailPattern;

		// Error code 10 is raised only after all lookups came up empty.
		throw new EmailPatternException( "No email pattern found with email pattern "
			+ "type id '" + emailPatternTypeId + "' and language id '" + languageId + "' nor " +
			"an english version.", 10);
	}

	/**
	 * Loads and returns the email pattern specific tags and values.
	 *
	 * @param emailConfig      The email confi to get the values for.
	 * @param connection connection to the global database
	 * @return Returns the email pattern specific tags and values.
	 */
	private static Map<String, String> buildTagValues(
			@NotNull SignerFlagsTO emailConfig, @NotNull EMailGroup emailGroup, Connection connection) {
		Objects.requireNonNull(emailConfig,
				"Cannot get email pattern specific value pattern. Email config is null.");
		Objects.requireNonNull(emailGroup,"Cannot get email pattern specific value pattern. Email group is null.");
		// Theme, URLs and logo all depend on the group's organisation, not on an id passed by the
		// caller.
		Long orgId = Objects.requireNonNull( emailGroup.getOrgId(),
				"Cannot get email pattern specific value pattern. The orgId is not set in the email group.");


		OrgTheme theme = OrgThemeService.getOrgTheme(orgId);
		Map<String, String> tagValues = new HashMap<>();
		tagValues.put( "SIGNATURE_PORTAL_SERVICE_NAME",
				theme.getSignaturePortalName(emailConfig.getLabel()));
		tagValues.put( "ID_SERVER_SERVICE_NAME",
				theme.readValue(emailConfig.getLabel(), connection));
		tagValues.put("ID_SERVER_URL", AppUrls.getBaseUrlByOrgId(orgId));
		tagValues.put("DASHBOARD_LOGIN_URL", UrlBuilder.buildUrl(orgId, LoginRequestFactory.getLoginPath()));

		// falls back to the service logo if the email theme has no logo of its own
		EMailTheme emailTheme =
				EMailGroupService.buildThemeValues(emailGroup, emailConfig.getLabel(), connection);
		if(emailTheme.getLogoId() == null)
			tagValues.put( "ID_SERVER_SERVICE_LOGO", theme.getServiceLogoUrl() );
		else
			tagValues.put( "ID_SERVER_SERVICE_LOGO", theme.getEmailLogoUrl( emailTheme ) );
		tagValues.put( "ID_SERVER_SUPPORT_WEBSITE_URL", emailTheme.getSupportLink() );
		tagValues.put( "ID_SERVER_SUPPORT_WEBSITE_NAME", emailTheme.getSupportLinkLabel() );
		tagValues.put( "ID_SERVER_SUPPORT_EMAIL_ADDRESS", emailTheme.getSupportEmail() );
		tagValues.put( "ID_SERVER_SUPPORT_PHRASE", emailTheme.getSupportPhrase() );

		return MapUtils.toUnmodifiable(tagValues);
	}

	/**
	 * Extracts first and surname from the given email recipient and builds up and returns a display name
	 * of that user.
	 *
	 * @param emailRecipient The {@link InviteMailData} to get the display name for.
	 * @param connection     Connection to the global db.
	 * @return Returns the display name of the user.
	 */
	public static String getDisplayName( InviteMailData emailRecipient, Connection connection ) {
		// A failed profile lookup is only logged, and the name is still built.
		try {
			resolveProfile(emailRecipient, connection);
		} catch ( ServiceException ignored ) {
			Logger.logStackTrace( ignored );
		}
		// Order of choice: given name and surname joined by one space, then nickname, then email
		// address, else an empty string. Example: with only a surname set, the result is that
		// surname with no leading space.
		StringBuilder firstAndLastName = new StringBuilder();
		if ( emailRecipient.getGivenName() != null )
			firstAndLastName.append( emailRecipient.getGivenName() );
		if ( emailRecipient.getLastname() != null ) {
			if ( firstAndLastName.length() > 0 )
				firstAndLastName.append( " " );
			firstAndLastName.append( emailRecipient.getLastname() );
		}
		if ( firstAndLastName.length() < 1 && emailRecipient.getNickname() != null )
			firstAndLastName.append( emailRecipient.getNickname() );
		if ( firstAndLastName.length() < 1 && emailRecipient.getEmailAddress() != null )
			firstAndLastName.append( emailRecipient.getEmailAddress() );
		return firstAndLastName.toString();
	}

	/**
	 * Resolve profile for invite mail.
	 *
	 * @param emailRecipient The {@link InviteMailData} to get the profile for.
	 * @param connection connection to the global database.
	 * @return Returns profile.
	 */
	static IdProfile resolveProfile(InviteMailData emailRecipient, Connection connection)
		throws ServiceException {
		// With neither profile id nor user id there is nothing to load. The recipient's own
		// profile is returned, possibly null.
		if (emailRecipient.getProfileId() == null && emailRecipient.getUserId() == null)
			return emailRecipient.getProfile();
		// An attached profile is reused without a database lookup.
		if(emailRecipient.getProfile() != null)
			return emailRecipient.getProfile();

		IdProfile ret;
		// The profile id takes precedence over the user id.
		if(emailRecipient.getProfileId() != null)
			ret = DaoFactory.getDao(IdProfileDao.class).findProfile(emailRecipient.getProfileId(), connection);
		else
			ret = loadProfileForUser(emailRecipient.getUserId(), connection);

		// Stored on the recipient so later calls return it directly.
		emailRecipient.setProfile(ret);

		return ret;
	}

	private static IdProfile loadProfileForUser(UserId userId, Connection connection) throws ServiceException {
		// Null gives an empty profile instead of null.
		if(userId == null)
			return new IdProfile();

		// For user id type 1 the profile is built from the person record. If that fails, the
		// lookup by user id below is used instead.
		if(userId.getUserIdTypeId().longValue() == 1L) {
			try {
				return IdProfileDao.toIdProfile(
					DaoFactory.getDao(PersonMapper.class).getPersonWithDetails(
						connection, userId.getPersonId(), false));
			}
			catch (SQLException | ServiceException ignored) {
				Logger.logStackTrace(ignored);
			}
		}

		try {
			return DaoFactory.getDao(IdProfileDao.class).findByUserIdId(userId.getId(), connection);
		} catch (SQLException e) {
			throw new ServiceException("Cannot load the profile of user " + userId.getId() + ": " + e.getMessage(), e);
		}
	}
}
