/*
 * Defines the automatic signature position admin group, which can create, read, list, update and
 * delete automatic signature positions and read the workflow configuration.
 */
package welroren.secsignerext;

public class AutomaticSignaturePositionGroup extends SignaturePortalGroup {

    public AutomaticSignaturePositionGroup() {
        super(DefaultUserGroupName.SIGNATURE_GROUP_AUTOMATIC_SIGNATURE_POSITION, "80003201", "80003202",
                "welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.createSignaturePortalAutoSigPos",
                "welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.getSignaturePortalAutoSigPosDetails",
                "welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.getSignaturePortalAutoSigPosList",
                "welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.updateSignaturePortalAutoSigPos",
                "welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.deleteSignaturePortalAutoSigPos",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowConfig.getSignaturePortalWorkflowConfiguration");
    }

    @Override
    protected boolean isEnabled(RequestContext context) {
        // This overrides the signature portal check, so the group depends only on its own flag and
        // not on the portal flag. SignaturePortalGroup.createGroups does not list this group, so
        // findGroupFor never returns it.
        return context.getFeatures().isAutoSignaturePositionEnabled();
    }
}
