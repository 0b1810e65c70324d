/*
 * Puts the multi-function SignaturePortal REST API services under one user group with its own pin
 * and date ids. The services cover workflows, templates, portfolios, workflow steps and documents,
 * signature positions, archives, signature images, searches, and two SecAppServer workflow calls.
 * Both hooks override the inherited behaviour and depend on the signature portal addon feature:
 * shouldCheck widens when the addon is on, and getRequiredPins returns the addon pin only in that
 * case, so the two must be kept in step when either changes.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.List;

import welroren.pintan.bo.Pin;

/**
 * Services used by SignaturePortal multi functional REST API.
 */
@Bindable
public class SignaturePortalApiGroup extends SignaturePortalGroup {

    /**
     * Each string names one service method covered by the group. Besides the signatureportal
     * paths, the list also holds one remote signature account deletion call and two SecAppServer
     * calls, so narrowing this group also removes access to those.
     */
    public SignaturePortalApiGroup () {
        super(DefaultUserGroupName.SIGNATURE_PORTAL_API_GROUP, // id + name
                "50012581", // pin id
                "50012582", // date id
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflow",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.createWorkflow",
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolioStatus.getPortfolioStatus",
                "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList",
                "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateDetails",
                "welroren.secsignid.rest.signatureportal.v1.SPTemplate.createWorkflowTemplate",
                "welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate",
                "welroren.secsignid.rest.signatureportal.v1.SPTemplate.deleteWorkflowTemplate",
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioList",
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails",
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioVerificationResults",
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioProcessResults",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentVerificationDetails",
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.createPortfolio",
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.updatePortfolio",
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.deletePortfolio",
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.addBackPortfolio",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.getPortfolioWorkflowStepList",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.getPortfolioWorkflowStepDetails",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.createWorkflowStepPortfolio",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.updateWorkflowStepPortfolio",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.deleteWorkflowStepPortfolio",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentDetails",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.createWorkflowPortfolioDocument",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.updateWorkflowPortfolioDocument",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.deleteWorkflowPortfolioDocument",
                "welroren.secsignid.rest.signatureportal.v1.SPMetaData.getSignaturePortalPortfolioMetaDataList",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getResult",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getTemplate",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getTemplateList",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.createTemplate",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.deleteTemplate",
                "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.createPortfolioArchive",
                "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.getPortfolioArchive",
                "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.updatePortfolioArchiveProcessedStatus",
                "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.makePortfolioArchiveAvailable",
                "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getUsersSignatureImages",
                "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getUserSignatureAnnotImageList",
                "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getSignatureAnnotImageDetails",
                "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.updateUserSignatureAnnotImage",
                "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteUserSignatureAnnotImage",
                "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.updateFixedUserSignatureAnnotImage",
                "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteFixedUserSignatureAnnotImage",
                "welroren.secsignid.rest.v1.RemoteSignatureAccount.deleteRemoteSignatureAccounts",
                "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUserProfile",
                "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserProfile",
                "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUsergroups",
                "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUsergroups",
                "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserEmailAddress",
                "welroren.secappserver.pki.SignaturePortalSecAppServer.startSignaturePortalWorkflow",
                "welroren.secappserver.pki.SignaturePortalSecAppServer.getSignaturePortalWorkflow");
    }

    /**
     * Unlike the remote and SecSigner groups, which require the inherited check and their feature
     * together, this group uses OR. With the addon enabled it is checked even when
     * super.shouldCheck returns false; without the addon, the inherited check alone decides.
     */
    @Override
    protected boolean shouldCheck(RequestContext rc) {
        // check also if the ADDON is enabled
        return super.shouldCheck(rc) || rc.getFeatures().isSignaturePortalAddonEnabled();
    }

    /**
     * The result depends only on the addon flag, not on the pin and date ids given to the
     * constructor: enabled yields exactly one pin, disabled yields an empty list.
     */
    @Override
    protected List<Pin> getRequiredPins(RequestContext rc) {
        // only the PIN of the SIGNATURE_PORTAL_ADDON key is returned, and only if the ADDON is enabled
        if (rc.getFeatures().isSignaturePortalAddonEnabled()) {
            // A new Pin is built on every call, with only the account name and password set; no
            // other Pin field is filled here.
            Pin pin = new Pin();
            pin.setExtAccountName("SIGNATURE_PORTAL_ADDON");
            pin.setPassword("PLACEHOLDER_ADDON_PASSWORD");
            // Returns a one-element list holding the addon pin built above.
            return CollectionUtils.asList(pin);
        }
        else {
            // Collections.emptyList is immutable, so callers must not add to the returned list.
            return Collections.emptyList();
        }
    }
}
