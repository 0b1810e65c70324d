/*
 * Defines a default admin user group whose rights cover soft sign units, certificate profiles,
 * signing requests, trust centers, and user details and status. The group is offered only when
 * soft key management is on for the request.
 */
package welroren.secsignerext;

public class SoftKeyManagePermissions extends DefaultUserGroup {

    public SoftKeyManagePermissions() {
        // Passes the group name and two fixed numeric strings, then the allowed REST methods as
        // class-qualified names. Create appears twice because its low-CSR-limits variant is a
        // separate right.
        super(
            DefaultUserGroupName.ADMIN_GROUP_MANAGE_SOFT_KEYS,
            "10000275",
            "10000276",
            "welroren.secsignid.rest.v1.CertProfile.getCertProfileListForUser",
            "welroren.secsignid.rest.v1.SoftSignUnit.createCertificateAndSoftSignUnit",
            "welroren.secsignid.rest.v1.SoftSignUnit.createCertificateAndSoftSignUnit-with-low-CSR-limits",
            "welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitDetails",
            "welroren.secsignid.rest.v1.SoftSignUnit.exportSoftSignUnitPrivKey",
            "welroren.secsignid.rest.v1.SoftSignUnit.exportSoftSignUnitPrivCert",
            "welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitList",
            "welroren.secsignid.rest.v1.SoftSignUnit.updateSoftSignUnit",
            "welroren.secsignid.rest.v1.SoftSignUnit.uploadSoftSignUnit",
            "welroren.secsignid.rest.v1.SoftSignUnit.genSoftSignUnitReport",
            "welroren.secsignid.rest.v1.User.getUserListOfRegistAuth",
            "welroren.secsignid.rest.v1.User.getUserDetails",
            "welroren.secsignid.rest.v1.User.updateExtPersonData",
            "welroren.secsignid.rest.v1.TrustCenter.getTrustCenterList",
            "welroren.secsignid.rest.v1.CertSignReq.getCertSignReqList",
            "welroren.secsignid.rest.v1.CertSignReq.getCertSignReqDetails",
            "welroren.secsignid.rest.v1.CertSignReq.updateCertSignReq",
            "welroren.secsignid.rest.v1.CertSignReq.deleteCertSignReq",
            "welroren.secsignid.rest.v1.User.updateUserStatus"
        );
    }

    @Override
    protected boolean isEnabled(RequestContext ctx) {
        // Checked per request context, so one context can see the group while another does not.
        return ctx.getFeatures().isSoftKeyManagementEnabled();
    }

}
