package welroren.secsignerext;

/**
 * Services used by SecSigner software.
 */
public class SecSignerUsageGroup extends SignaturePortalGroup {

    public SecSignerUsageGroup () {
        super(DefaultUserGroupName.SIGNATURE_GROUP_SECSIGNER_USAGE, // id + name
                "70004239", // pin id
                "70004240", // date id
                "welroren.secsignid.rest.signatureportal.v1.SecSigner.Signature");
    }

    /**
     * Both the superclass check and the SecSigner feature flag must be true, otherwise this
     * returns false.
     */
    @Override
    protected boolean shouldCheck(RequestContext rc) {
        // check also if secsigner is enabled
        return super.shouldCheck(rc) && rc.getFeatures().isSecSignerEnabled();
    }
}
