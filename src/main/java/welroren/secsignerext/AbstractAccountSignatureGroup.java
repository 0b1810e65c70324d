package welroren.secsignerext;

public abstract class AbstractAccountSignatureGroup extends SignaturePortalGroup {
    /**
     * Package-private, so subclasses must be declared in welroren.secsignerext.
     */
    AbstractAccountSignatureGroup(DefaultUserGroupName pUserGroup, String pPinId, String pStartDateId, String... pServices) {
        super(pUserGroup, pPinId, pStartDateId, pServices);
    }

    /**
     * Does not consult super.shouldCheck. Both account signature flags must be true.
     */
    @Override
    protected boolean shouldCheck(RequestContext rc) {
        // replaces the default check: account signatures must be enabled and allowed
        return rc.getFeatures().isAccountSignatureEnabled() && rc.getFeatures().isAccountSignatureAllowed();
    }

}
