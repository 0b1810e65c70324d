/*
 * Handles OTP requests that guard workflow step access and signature approval, choosing the
 * purpose from the first URL parameter and the action from the Send or Verify parameter. The
 * portfolio and step come from an external signature session whose secret must match, or else from
 * named parameters. The signer comes from the step or from the session. The access type comes from
 * the step's configuration or from the Type parameter, and it selects the email or SMS helper.
 * Each helper records the sent or verified OTP with the cat service under the same purpose,
 * through markOtpSent or markOtpVerified. Read requests do nothing and deletes are rejected.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.PinTanAdmin;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;

/**
 * Sends and verifies one-time passwords by email or SMS for workflow step
 * access and signature approval.
 */
public class OtpAuthenticationHandler
        extends WorkflowPortfolioProcessor
{

    /**
     * Read requests return without putting anything into the result.
     */
    @Override protected void handleRequest( RequestContext context, Connection conn )
    {
    }

    @Override
    protected void handleUpdate( RequestContext context, Connection conn )
            throws SQLException, ServiceException, RestException
    {
        // The first URL parameter is the OTP purpose, so a request without URL parameters cannot
        // be processed.
        if (!hasUrlParams()) {
            throw wrongParameterCount();
        }

        final Long portfolioId;
        final Long pfStepId;
        // In an external session the portfolio and step are fixed by the session. The secret
        // parameter must equal the session's secret exactly, and a missing or different secret
        // fails with 400.
        if(serverSession instanceof ExternalSignatureSession) {
            ExternalSignatureSession extSession = (ExternalSignatureSession)serverSession;
            String secret = getRequestParam( "secret");
            if(secret == null) {
                throw new RestException(
                        "The secret of the external signature portal session must be sent as "
                                + "parameter 'secret'.", 400);
            }
            if(!extSession.getSecret().equals( secret)) {
                throw new RestException(
                        "The secret of the external signature portal session is different than "
                                + "the secret from the request.", 400);
            }
            portfolioId = extSession.getPortfolioId();
            pfStepId = extSession.getStepId();
        } else {
            // Outside an external session, the portfolio and step come from the named parameters
            // Portfolio and WorkflowStep.
            portfolioId = getLongParamByName( "Portfolio");
            pfStepId = getLongParamByName( "WorkflowStep");
        }

        // The purpose is compared case-insensitively here, and it is read again in markOtpSent,
        // markOtpVerified and sendOtpBySms.
        final String otpPurpose = getParamAt( 0);
        WorkflPortfolio pf = getPortfolio( portfolioId);
        WorkflPfStep pfStep = null;
        Long accessType = null;
        WorkflStepSigner signer;
        // A typed portfolio (type id neither null nor zero) with a step id uses that step's
        // signer, and the step's configuration later decides the access type. Any other case uses
        // the session signer and the Type request parameter.
        if(!NumberUtil.isNullOrZero( pf.getTypeId()) && pfStepId != null) {
            pfStep = getPfStep( pfStepId);
            signer = findStepSigner( pf, pfStep, false, context, conn);
        } else {
            signer = getSessionSigner( context, conn);
            accessType = getLongParamByName( "Type");
        }

        final String mobileNo = signer.getMobilePhoneNr();
        final String emailAddress = signer.getEmailAddress();

        final String sentOtp;
        // sentOtp is the OTP that the cat service recorded earlier for this portfolio and step.
        // The Verify branch uses it only to refuse verification when nothing was sent.
        if(otpPurpose.equalsIgnoreCase( "WorkflowStepAccess")) {
            if(pfStep != null) {
                accessType = new WorkflowActionDao( context, null).getStepAccessType( pfStep.getWorkflowStepId(), conn);
            }
            sentOtp = getCatService().getProvidedOtp( portfolioId, pfStepId);
        } else if(otpPurpose.equalsIgnoreCase( "SignatureApproval")) {
            if(pfStep != null) {
                accessType = new WorkflowActionDao( context, null).getSigApprovalType( pfStep.getWorkflowStepId(), conn);
            }
            sentOtp = getCatService().getApprovalOtp( portfolioId, pfStepId);
        } else {
            throw new RestException("Unknown OTP purpose " + otpPurpose);
        }

        // For example, a typed portfolio sent without a step id and without a Type parameter ends
        // here with 403.
        if(accessType == null) {
            throw new RestException("No access type was specified.", 403);
        }

        // Access type 2 sends the OTP by email, access type 3 via SMS.
        if(hasParams( "Send")) {
            if(accessType.intValue() == 2) {
                sendOtpByEmail( portfolioId, pfStepId, signer, context, conn);
            } else if(accessType.intValue() == 3) {
                sendOtpBySms( portfolioId, pfStep, mobileNo, context, conn);
            } else {
                throw new RestException("Unknown OTP send method '" + accessType + "' was specified as access type.", 500);
            }
        } else if(hasParams( "Verify")) {
            // 494 means no OTP has been recorded for this portfolio and step, so there is nothing
            // to verify.
            if(sentOtp == null) {
                throw new RestException("Cannot verify OTP. No OTP sent to user.", 494);
            }
            // The submitted OTP goes unchanged to the email or SMS check, which decides whether it
            // is valid.
            final String otp = getRequestParam( "otp");
            if(accessType.intValue() == 2) {
                verifyOtpByEmail( portfolioId, pfStepId, emailAddress, otp, context, conn);
            } else if(accessType.intValue() == 3) {
                verifyOtpBySms( portfolioId, pfStepId, mobileNo, otp, context, conn);
            } else {
                throw new RestException("Unknown OTP send method '" + accessType + "' was specified as access type.", 500);
            }
        } else {
            throw unknownParameter();
        }
    }

    /**
     * Deletes are always rejected.
     */
    @Override protected void handleDelete( RequestContext context, Connection conn )
            throws RestException
    {
        throw methodNotAllowed();
    }

    /**
     * The signer the OTP goes to when no portfolio step names one: an external session's bound
     * signer, otherwise the logged-in user with the name, e-mail address and mobile number of the
     * SecSign ID's profile.
     */
    private WorkflStepSigner getSessionSigner( RequestContext context, Connection conn )
            throws RestException {
        if(serverSession instanceof ExternalSignatureSession) {
            ExternalSignatureSession extSession = (ExternalSignatureSession)serverSession;
            // The bound signer is validated before it is returned.
            extSession.validateSigner();
            return extSession.getSigner();
        }
        SecSignID secId = findSecSignId( serverSession.getLoginIdentifier(), true, context, conn);
        IdProfile profile;
        try {
            profile = getAuthService().findIdProfile( secId, conn);
        } catch (EmailPatternException e) {
            throw serverErrorWithCause("Cannot read the profile of the session user", e);
        }
        WorkflStepSigner signer = new WorkflStepSigner();
        signer.setUserId( secId.getUserIdId());
        signer.setSecSignId( secId.getUserName());
        // Without a profile the signer carries only the user id and the SecSign ID. It then has no
        // email address or mobile number, so the send and verify helpers fail with 500.
        if(profile != null) {
            signer.setFirstName( profile.getFirstName());
            signer.setLastName( profile.getLastName());
            signer.setEmailAddress( profile.getEmailAddress());
            signer.setMobilePhoneNr( profile.getMobilPhoneNr());
        }
        return signer;
    }

    /**
     * Creates an email OTP for the signer, with template data that includes a link back to the
     * signature page, and records the returned OTP through markOtpSent.
     */
    private final void sendOtpByEmail(
            Long portfolioId,
            Long stepId,
            WorkflStepSigner signer,
            RequestContext context,
            Connection conn)
            throws RestException, SQLException {
        WorkflPortfolio pf = getPortfolio(portfolioId);
        if (StringUtil.isNullOrEmpty(signer.getEmailAddress())) {
            throw new RestException("No email address set to send the OTP.", 500);
        }
        String link;
        // For an untyped portfolio the step id is dropped, so both the editor link and the
        // recorded OTP refer to the portfolio alone.
        if(NumberUtil.isNullOrZero(pf.getTypeId())) {
            stepId = null;
        }
        // An external session gets a public URL that carries the session secret. Other users get
        // an editor URL built from the portfolio, the step and their SecSign ID.
        if (serverSession instanceof ExternalSignatureSession) {
            link = SignatureUrls.buildPublicUrl( getOrgId(), ((ExternalSignatureSession)serverSession).getSecret(), null);
        }
        else {
            link = SignatureUrls.buildEditorUrl( pf, stepId,
                    signer.getSecSignId());
        }
        try {
            // The map keys are the placeholders the email template can use. The same link is
            // stored under all three URL keys, and SECSIGNID and USER_NAME both hold the SecSign
            // ID.
            Map<String, Object> additionalDataMap = new HashMap<String, Object>();
            additionalDataMap.put("SECSIGNID", signer.getSecSignId());
            additionalDataMap.put("USER_NAME", signer.getSecSignId());
            additionalDataMap.put("EMAIL_ADDRESS", signer.getEmailAddress());
            additionalDataMap.put("FIRSTNAME", signer.getFirstName());
            additionalDataMap.put("LASTNAME", signer.getLastName());
            additionalDataMap.put("WORKFLOW_NAME", pf.getName());
            additionalDataMap.put( "EXTERN_SIGNATURE_URL", link);
            additionalDataMap.put( "SIGNATURE_PORTAL_EXT_SIGNATURE_URL", link);
            additionalDataMap.put( "SIGNATURE_PORTAL_SIGNATURE_URL", link);
            final String otp = getAuthService().createEmailOtp(signer.getEmailAddress(),
                    22, additionalDataMap,
                    getOrgId(), conn);
            // The OTP returned by the auth service is what the cat service stores, and a later
            // Verify request compares against that record.
            markOtpSent(otp, portfolioId, stepId);
        } catch (EmailPatternException e) {
            throw serverErrorWithCause("Cannot send OTP by email", e);
        }
    }

    /**
     * Checks the submitted OTP against the email address with the auth service. An invalid OTP
     * fails with 495. A valid OTP is recorded as verified for the portfolio and step.
     */
    private final void verifyOtpByEmail(
            Long portfolioId,
            Long stepId,
            String emailAddress,
            String otp,
            RequestContext context,
            Connection conn)
            throws RestException {
        AuthService authService  = getAuthService();
        try {
            // This RestException is not an EmailPatternException, so it leaves the try block
            // unchanged.
            if (StringUtil.isNullOrEmpty(emailAddress)) {
                throw new RestException("No email address set to verify the OTP.", 500);
            }
            if (!authService.verifyEmailOtp(emailAddress, otp, getOrgId(), conn)) {
                throw new RestException("OTP sent by email is not valid.", 495);
            }
            markOtpVerified(otp, portfolioId, stepId);
        } catch (EmailPatternException e) {
            throw serverErrorWithCause("Cannot verify OTP sent by email", e);
        }
    }

    /**
     * Builds the SMS text from a purpose-specific pattern filled with the workflow name, service
     * name and document names. It shortens the text to 70 characters, sends it with the OTP
     * through the auth service, and records the returned token.
     */
    private final void sendOtpBySms(
            Long portfolioId,
            WorkflPfStep pfStep,
            String mobileNo,
            RequestContext context,
            Connection conn)
            throws SQLException, RestException {
        WorkflPortfolio pf = getPortfolio(portfolioId);
        WorkflDocumentMapper docDao = new WorkflDocumentMapper(context, getRequestContext());
        List docList = null;
        try {
            List allDocs = docDao.findByPortfolioId(pf.getId(), false, conn);
            // A typed portfolio with a step lists only the documents that filterDocuments keeps
            // for that step, and any other portfolio lists all of its documents. A lookup failure
            // is only logged and leaves docList null.
            if(!NumberUtil.isNullOrZero(pf.getTypeId()) && pfStep != null) {
                docList = DocAccessUtil.getDocumentNames(DocAccessUtil.filterDocuments(allDocs,
                        pf, pfStep.getId(), true, true, context, conn));
            }else {
                docList = DocAccessUtil.getDocumentNames(allDocs);
            }
        }catch (ServiceException | SQLException e){
            Logger.logStackTrace(e);
        }
        // Insertion order is kept, so the shortening loop below gives out its character shares in
        // the order workflow name, service name, document names.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put( "%workflowname%", pf.getName());
        params.put( "%servicename%", OrgThemeService.getOrgTheme( getOrgId()).readValue( getLanguageCode(), conn));
        params.put( "%documentname%", CollectionUtils.join( docList, ", "));
        // The phone number is checked only after the document lookup and the service name read.
        if (StringUtil.isNullOrEmpty(mobileNo)) {
            throw new RestException("No phone number set to send the OTP.", 500);
        }

        // The %otp% placeholder stays in the SMS text and is passed to sendSmsOtp together with
        // it.
        final String smsTranslation = "%otp%";

        final String purpose = getParamAt( 0);
        String textPatternId;
        // The text pattern depends on the purpose, and an unknown purpose fails before any policy
        // lookup.
        if (purpose.equalsIgnoreCase( "WorkflowStepAccess")) {
            textPatternId = "80000610";
        }
        else if (purpose.equalsIgnoreCase( "SignatureApproval")) {
            textPatternId = "80000611";
        }
        else {
            throw new RestException("Cannot send OTP via SMS as the prupose is unknown: " + purpose);
        }

        AuthService authService = getAuthService();
        PinTanAdmin pwdPolicy = null;
        try {
            // An SMS OTP needs the organisation's SMS policy, and a lookup failure becomes a
            // server error.
            pwdPolicy = authService.findSmsPolicy( getOrgId(), 5, conn);
        }
        catch (EmailPatternException e) {
            throw serverErrorWithCause("Could not find a policy for SMS OTP. Create one in the password policies first.", e);
        }

        // The OTP length defaults to 6 unless the policy sets a minimum PIN length. The budget and
        // the hard cut below reserve room for it.
        int minLenghtOTP = 6;
        if (pwdPolicy.getMinPinLength() != null) {
            minLenghtOTP = pwdPolicy.getMinPinLength();
        }

        int maxSMS = 70;
        // The text is first rendered with full values, and the values are shortened only when this
        // result exceeds 70 characters.
        StringBuilder smsTexttranslated = new StringBuilder(translateWith(textPatternId));
        StringUtil.replacePatternsFlagged(smsTexttranslated, params, false);
        String smsText = smsTexttranslated.toString();

        // Shorten the placeholder values so that the SMS fits into maxSMS characters.
        try{
            // Example: the pattern is 70 characters and contains %otp% plus three placeholders of
            // 14+13+14 characters, so 24 characters are fixed. Budget = 70-(24+6) = 40, which is
            // 13 per value. A 30-character name becomes 10+"..." and a 5-character service name
            // leaves 8 spare, raising the limit to 21. A 25-character document list then becomes
            // 18+"...". A too long pattern fails the request; other failures here are only
            // logged and the hard cut below still applies.
            if (smsText.length() > maxSMS) {
                // The budget is measured on the raw pattern. Its fixed length is the pattern
                // length minus the length of %otp% and of each parameter placeholder that appears
                // in it.
                String otpMsg = translateWith(textPatternId);
                int maxSMSmessengerLenght = otpMsg.length();

                if (otpMsg.contains(smsTranslation)) {
                    maxSMSmessengerLenght -= smsTranslation.length();
                }
                Set<String> removedTranslation = new LinkedHashSet<>();
                for (String curTranslation:params.keySet()) {
                    if (otpMsg.contains(curTranslation)) {
                        maxSMSmessengerLenght -= curTranslation.length();
                        removedTranslation.add(curTranslation);
                    }
                }

                // This is the number of characters left for all placeholder values after the fixed
                // text and the OTP.
                int maxSMStranslations = maxSMS - (maxSMSmessengerLenght + minLenghtOTP);

                if (maxSMStranslations < 0) {
                    throw serverError("Cannot send OTP via SMS. The message with pattern id " + textPatternId + " is to long. SMS message can have a length of 70 characters only.");
                }

                if (!removedTranslation.isEmpty()) {
                    // The even share per value uses integer division, so for example 41 characters
                    // over three values gives 13 each.
                    int maxSingleTranslationLenght = maxSMStranslations / removedTranslation.size();
                    int calculateRemainingTranslationParts = 1;

                    for (String curTranslation: removedTranslation){
                        final String curValue = params.get(curTranslation);
                        String value;
                        // A longer value is cut to share minus 3 characters plus "...", which
                        // comes to exactly share characters.
                        if  (curValue.length() > maxSingleTranslationLenght) {
                            value = curValue.substring(0, maxSingleTranslationLenght - 3) + "...";
                        }else {
                            // A shorter value leaves spare characters. These are split among the
                            // placeholders still to come, and the last placeholder takes the whole
                            // spare.
                            int remainingTranslationParts = maxSingleTranslationLenght - curValue.length();
                            if (calculateRemainingTranslationParts < (removedTranslation.size())) {
                                remainingTranslationParts = remainingTranslationParts / (removedTranslation.size() - calculateRemainingTranslationParts);
                            }
                            maxSingleTranslationLenght += remainingTranslationParts;
                            value = curValue;
                        }
                        params.put(curTranslation, value);
                        calculateRemainingTranslationParts++;
                    }
                }
                // The pattern is rendered again, this time with the shortened values.
                smsText = translateWithParams(textPatternId, params);
            }
        }catch(RestException e) {
            throw e;
        }catch(Exception e) {
            Logger.logStackTrace(e);
        }

        if (smsText.length() > maxSMS) {
            // The cut is 1 + |OTP length - 5|. With the default length of 6 the cut is 2, so a
            // long text is truncated to 68 characters.
            int cutOff = 1 + Math.abs(minLenghtOTP - smsTranslation.length());
            smsText = smsText.substring(0, maxSMS - cutOff);
        }

        final String otpToken;
        try {
            // A login identifier must resolve to a SecSign ID, whose user id goes with the SMS.
            // Without a login identifier the user id stays null.
            Long userId = null;
            if(serverSession.getLoginIdentifier() != null) {
                SecSignID secId = findSecSignId( serverSession.getLoginIdentifier(), false, context, conn);
                if(secId == null) {
                    Logger.logSevere("No SecSignId could be found for the given username " + serverSession.getLoginIdentifier());
                    throw serverError("Cannot send OTP via SMS");
                }
                userId = secId.getUserIdId();
            }

            String loginName = null;
            // An external session sends the signer's email as the login name.
            if(ServerSession.isExternalSession( serverSession)) {
                loginName = ((ExternalSignatureSession)serverSession).getSignerEmail();
            }

            final Long orgId = getOrgId();

            // The number is normalised before it is sent. A number that does not parse yields an
            // empty string, and verifyOtpBySms applies the same rule.
            PhoneNumberInfo phoneInfo = AddressParser.parse( mobileNo);
            String phoneNumber = phoneInfo == null ? "" : phoneInfo.getNormalizedNumber();
            otpToken = authService.sendSmsOtp( phoneNumber, smsText, smsTranslation, userId,
                    loginName, pf, pfStep, orgId, conn);

            Long stepId = null;
            // The token is stored with a step only for a typed portfolio (type id above zero) that
            // has a step, the same rule sendOtpByEmail follows.
            if(NumberUtil.isGreaterZero(pf.getTypeId()) && pfStep != null) {
                stepId = pfStep.getId();
            }

            markOtpSent(otpToken, portfolioId, stepId);

        } catch (EmailPatternException e) {
            throw serverErrorWithCause("Cannot send OTP via SMS", e);
        }
    }

    /**
     * Normalises the mobile number as sendOtpBySms does and checks the OTP with the auth service.
     * An invalid OTP fails with 495, and a valid one is recorded as verified.
     */
    private final void verifyOtpBySms(
            Long portfolioId,
            Long stepId,
            String mobileNo,
            String otp,
            RequestContext context,
            Connection conn)
            throws RestException {
        AuthService authService  = getAuthService();
        try {
            if (StringUtil.isNullOrEmpty(mobileNo)) {
                throw new RestException("No phone number set to verify the OTP.", 500);
            }
            PhoneNumberInfo phoneInfo = AddressParser.parse( mobileNo);
            String phoneNumber = phoneInfo == null ? "" : phoneInfo.getNormalizedNumber();
            if (!authService.verifySmsOtp( phoneNumber, otp,
                    getOrgId(), conn)) {
                throw new RestException("OTP sent via SMS is not valid.", 495);
            }
            markOtpVerified(otp, portfolioId, stepId);
        } catch (EmailPatternException e) {
            throw serverErrorWithCause("Cannot verify OTP sent via SMS", e);
        }
    }

    /**
     * Records the OTP as an access OTP or an approval OTP, depending on the purpose in the first
     * URL parameter. An unknown purpose fails.
     */
    private final void markOtpSent(String otp, Long pfId, Long stepId)
            throws RestException {
        final String otpPurpose = getParamAt(0);
        if(otpPurpose.equalsIgnoreCase("WorkflowStepAccess")) {
            getCatService().markAccessOtpSent(otp, pfId, stepId);
        } else if(otpPurpose.equalsIgnoreCase("SignatureApproval")) {
            getCatService().markApprovalOtpSent(otp, pfId, stepId);
        } else {
            throw new RestException("Unknown OTP purpose " + otpPurpose);
        }
    }

    /**
     * Uses the same purpose dispatch as markOtpSent, but records the OTP as verified.
     */
    private final void markOtpVerified(String otp, Long pfId, Long stepId)
            throws RestException {
        final String otpPurpose = getParamAt(0);
        if(otpPurpose.equalsIgnoreCase("WorkflowStepAccess")) {
            getCatService().markAccessOtpVerified(otp, pfId, stepId);
        } else if(otpPurpose.equalsIgnoreCase("SignatureApproval")) {
            getCatService().markApprovalOtpVerified(otp, pfId, stepId);
        } else {
            throw new RestException("Unknown OTP purpose " + otpPurpose);
        }
    }

    /**
     * The handler allows the UPDATE_METHODS set.
     */
    private static final Set<Integer> allowedOtpMethods = UPDATE_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods()
	{
		return allowedOtpMethods;
    }

	/**
	 * The handler's page is the external signature portal dashboard, built around this handler.
	 */
	@Override
	public HtmlPage createHandler(Connection conn)
	{
		return new ExternalSignaturePortalDashboardPage( this, conn);
	}
}
