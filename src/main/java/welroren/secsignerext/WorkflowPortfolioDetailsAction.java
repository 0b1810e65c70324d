/*
 * Serves the details of one workflow portfolio, or a download of it, for a read request whose
 * first path parameter is the portfolio id. After the parameter count and the caller's right on
 * the portfolio are checked, the code either builds download details or assembles a map from the
 * portfolio's step details, the first signer of its first step and, when the step's action type is
 * enabled, that signer's first ident provider account. matchIdentData compares the fields set on
 * the signer with the account's fields. The finished map is stored in result for rendering.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;

import welroren.secpki.bo.RemSigProvAccnt;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;

/**
 * Workflow portfolio details action.
 */
public class WorkflowPortfolioDetailsAction extends WorkflowResource {
    @Override
    protected void handleRequest(final RequestContext context, final Connection con)
            throws SQLException, ServiceException, RestException {
        if ((getParamCount() != 1) && (getParamCount() != 2)) {
            throw wrongParameterCount();
        }

        // With two parameters the second must be Download or DownloadProtocol. For example, id 42
        // followed by Download passes, while 42 followed by any other word is rejected as unknown.
        if ((getParamCount() == 2) && (!hasParams(new String[] {"Download"}))
                && (!hasParams(new String[] {"DownloadProtocol"}))) {
            throw unknownParameter();
        }

        final Long portfolioId = getLongParam(0);

        // A null id is rejected before it reaches the rights check and the services.
        if (portfolioId == null) {
            throw unknownParameter();
        }

        // The right is checked for the portfolio alone, with the step slot left null.
        requireRightForPair(portfolioId, null,
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio." + "getPortfolioDetails");

        final PortfolioService portfolioService = ServiceLocator.getInstance().getService(PortfolioService.class);
        final WorkflowPortfolioStepService stepService = ServiceLocator.getInstance()
                .getService(WorkflowPortfolioStepService.class);

        // The portfolio is loaded before the branch, so both the download and the details path use
        // the same object.
        WorkflPortfolio portfolio = portfolioService.getPortfolioForUser(portfolioId, false);

        // Download is chosen by the request mode or by either keyword parameter. Any
        // RestException, SQLException or ServiceException raised while building it is rethrown as
        // a server error carrying the original message.
        if (isDownloadOperation() || (hasParams(new String[] {"Download"}))
                || (hasParams(new String[] {"DownloadProtocol"}))) {
            // create download

            try {
                this.result = getPortfolioDownloadDetails(portfolio, null, context, con, Boolean.TRUE);
            }
            catch (RestException | SQLException | ServiceException e) {
                throw serverErrorWithCause("Cannot create workflow portfolio download: " + e.getMessage(), e);
            }
        }
        else {
            // return workflow portfolio details

            final boolean successful = (portfolio.getStatus() == 3
                    && Objects.equals(portfolio.getPortfolioType(), 20)) || (portfolio.getStatus() == 3
                            && Objects.equals(portfolio.getPortfolioType(), 3));

            // This step-detail map becomes the response body, and the signer and ident entries are
            // added to it below.
            final Map<String, Object> map = portfolioService.findStepDetails(portfolioId, null);

            // Only the first step returned is inspected, and a portfolio with no step fails the
            // whole request.
            final WorkflPfStep step = CollectionUtils.firstElement(
                    stepService.getPortfolioSteps(portfolio.getId()));

            if (step == null) {
                throw new RestException(
                        "Portfolio with ID '" + portfolioId + "' does not have any steps.");
            }

            // A step without signers also fails the request; only the first signer is used from
            // here on.
            final List<WflPfStepSigner> signers = stepService.findSignersByStep(step.getId(),
                    portfolioId);

            if (CollectionUtils.isEmpty(signers)) {
                throw new RestException("Workflow portfolio step " + step + " of portfolio with ID '"
                        + portfolioId + "' does not have any signer.");
            }

            // use the first signer of the step
            final WflPfStepSigner signer = signers.get(0);

            // The signer is turned into a map, and a birth date, when present, is added as a
            // formatted string under signerbirthdate.
            Map<String, Object> signerData = BaseDao.toMap(signer);

            if (signer.getBirthDate() != null) {
                signerData.put("signerbirthdate", DateUtils.formatDate(signer.getBirthDate()));
            }

            map.put("signerdata", signerData);

            RemSigProvAccnt identData = null;

            // find ident provider accounts of the signer

            WorkflowActionDao actionDao = new WorkflowActionDao(context, null);
            // The type of the step's action decides whether ident accounts are looked up at all.
            Long actionTypeId = actionDao.getActionTypeId(step.getWorkflowActionId(), con);

            if (WorkflActionTypeDao.isEnabledFor(actionTypeId.intValue())) {

                List<RemSigProvAccnt> identProviders = null;
                // External signers are looked up by external user id and user signers by user id,
                // both within the caller's organisation. Any other signer only logs, leaving
                // identProviders null.
                if (SignerType2.isExternalSigner(signer)) {
                    // signer is external user
                    RemSigProvAccntDao daoRemSigProvAccnt = DaoFactory.getDao(RemSigProvAccntDao.class);
                    identProviders = daoRemSigProvAccnt.findByExternalUserId(signer.getExternalUserId(), getOrgId3(), con);
                }
                else if (SignerType2.isUserSigner(signer)) {
                    // signer is user
                    RemSigProvAccntDao daoRemSigProvAccnt = DaoFactory.getDao(RemSigProvAccntDao.class);
                    identProviders = daoRemSigProvAccnt.listUserAccounts(signer.getUserId(),
                            getOrgId3(), con);
                }
                else {
                    Logger.logSevere("Workflow portfolio step signer in workflow portfolio step " + step
                            + " of portfolio with ID '" + portfolioId
                            + "' is neither a user nor external user and does not have any ident data.");
                }

                // The first account returned, if any, is the one reported and compared.
                identData = CollectionUtils.firstElement(identProviders);
            }

            // Without ident data, identdata is put with a null value and both flags are false.
            if (identData == null) {
                // add empty ident data
                map.put("identdata", null);
                map.put("identdatamatch", Boolean.FALSE);
                map.put("identsuccessful", Boolean.FALSE);
            }
            else {
                // add ident data
                map.put("identdata", RemSigProvAccntDao.toIdentDataMap(identData));

                // The organisation's workflow configuration decides between exact and
                // case-insensitive matching.
                final WorkflowConf workflowConf = loadWorkflowConf(getOrgId3(), context, con);

                final boolean exactMatch = workflowConf.isIdentMatchEnabled();

                map.put("identdatamatch", matchIdentData(signer, identData, exactMatch));
                // successful is true only for status 3 combined with portfolio type 20 or 3, and
                // it is reported only when ident data exist.
                map.put("identsuccessful", successful);
            }

            this.result = map;
        }
    }

    /**
     * Check ident data.
     */
    private final boolean matchIdentData(final WflPfStepSigner signer, final RemSigProvAccnt ident,
            boolean exactMatch) {
        // Exact mode uses Objects.equals; otherwise a case-insensitive comparison that accepts
        // nulls is used. A signer field that is null is skipped, so only the fields set on the
        // signer constrain the match, and the first mismatch returns false. For example, signer
        // country DE against account de matches only when exactMatch is false.
        final BiFunction<Object, Object, Boolean> fn = exactMatch ? Objects::equals
                : StringUtil::equalsIgnoreCaseNullable;

        if (signer.getVerifiedFlag() != null) {
            if (!fn.apply(signer.getVerifiedFlag(), ident.getVerifiedFlag())) {
                return false;
            }
        }
        if (signer.getCountryFlag() != null) {
            if (!fn.apply(signer.getCountryFlag(), ident.getCountryFlag())) {
                return false;
            }
        }

        if (signer.getRegionFlag() != null) {
            if (!fn.apply(signer.getRegionFlag(), ident.getRegionFlag())) {
                return false;
            }
        }

        try {
            // The birth date is always compared by calendar date, whatever exactMatch says, after
            // the account's string is parsed. A parse failure raised as IllegalArgumentException
            // is logged and counts as a mismatch.
            if (signer.getBirthDate() != null && !DateUtils.isSameDate(signer.getBirthDate(),
                    DateUtils.parseDate(ident.getBirthDate()))) {
                return false;
            }
        }
        catch (IllegalArgumentException e) {
            Logger.logStackTrace(e);
            return false;
        }

        if (signer.getEmailFlag() != null) {
            if (!fn.apply(signer.getEmailFlag(), ident.getEmailFlag())) {
                return false;
            }
        }
        if (signer.getPhoneFlag() != null) {
            if (!fn.apply(signer.getPhoneFlag(), ident.getPhoneFlag())) {
                return false;
            }
        }
        if (signer.getAddressFlag() != null) {
            if (!fn.apply(signer.getAddressFlag(), ident.getAddressFlag())) {
                return false;
            }
        }

        if (signer.getIdCardFlag() != null) {
            if (!fn.apply(signer.getIdCardFlag(), ident.getIdCardFlag())) {
                return false;
            }
        }
        if (signer.getPassportFlag() != null) {
            if (!fn.apply(signer.getPassportFlag(), ident.getPassportFlag())) {
                return false;
            }
        }
        if (signer.getLicenseFlag() != null) {
            if (!fn.apply(signer.getLicenseFlag(), ident.getLicenseFlag())) {
                return false;
            }
        }
        if (signer.getTaxFlag() != null) {
            if (!fn.apply(signer.getTaxFlag(), ident.getTaxFlag())) {
                return false;
            }
        }
        // Returns true when every field set on the signer agreed, including the case where the
        // signer sets none.
        return true;
    }
}
