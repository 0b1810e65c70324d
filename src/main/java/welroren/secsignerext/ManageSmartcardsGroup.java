/*
 * Defines the registration authority smartcard management group and turns it on or off with its
 * own feature flag. Its rights cover reading user details and lists for registration authority
 * admins, looking up certificate, smartcard and trust center profiles, and creating soft sign
 * units. They also cover the full smartcard lifecycle: register, disable, retire, renewal
 * invitation, offline unblock, reports, details and updates.
 */
package welroren.secsignerext;

public class ManageSmartcardsGroup extends DefaultUserGroup {

    public ManageSmartcardsGroup() {
        // Rights from two API versions are mixed here, and the smartcard lifecycle calls use the
        // second one. Each right must match its operation name string exactly.
        super(DefaultUserGroupName.ADMIN_GROUP_MANAGE_SMARTCARDS, "10000248", "10000249",
                "welroren.secsignid.rest.v1.CertProfile.getCertProfileListForUser",
                "welroren.secsignid.rest.v1.SecSignId.getUserDetailsForRegistAuthAdmin",
                "welroren.secsignid.rest.v1.SecSignId.getUserDetailsSmartcards",
                "welroren.secsignid.rest.v1.SecSignId.getUserDetailsPersonAndContact",
                "welroren.secsignid.rest.v1.SecSignId.getUserDetailsProfile",
                "welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatus",
                "welroren.secsignid.rest.v1.SecSignId.getUserDetailsCertificates",
                "welroren.secsignid.rest.v1.SecSignId.getUserListForRegistAuthAdmin",
                "welroren.secsignid.rest.v1.SmartcardProfile.getSmartcardProfileDetails",
                "welroren.secsignid.rest.v1.SmartcardProfile.getSmartcardProfileListForUser",
                "welroren.secsignid.rest.v1.SmartcardProfile.initSmartcard",
                "welroren.secsignid.rest.v1.SoftSignUnit.createCertificateAndSoftSignUnit",
                "welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitList",
                "welroren.secsignid.rest.v2.Smartcard.getSmartcardList",
                "welroren.secsignid.rest.v2.Smartcard.getCompleteSmartcardList",
                "welroren.secsignid.rest.v1.TrustCenter.getTrustCenterList",
                "welroren.secsignid.rest.v2.Smartcard.registerSmartcard",
                "welroren.secsignid.rest.v2.Smartcard.disableSmartcard",
                "welroren.secsignid.rest.v2.Smartcard.retireSmartcard",
                "welroren.secsignid.rest.v2.Smartcard.inviteRenewSmartcard",
                "welroren.secsignid.rest.v2.Smartcard.offlineUnblockSmartcard",
                "welroren.secsignid.rest.v2.Smartcard.generateSmartcardReport",
                "welroren.secsignid.rest.v2.Smartcard.getSmartcardDetails",
                "welroren.secsignid.rest.v2.Smartcard.updateAnySmartcard");
    }

    /**
     * This flag replaces the default check, so the group is enabled only when smartcard management
     * is switched on.
     */
    @Override
    protected boolean isEnabled(RequestContext context) {
        return context.getFeatures().isManageSmartcardsEnabled();
    }

}
