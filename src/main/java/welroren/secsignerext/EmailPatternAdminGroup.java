/*
 * Defines the e-mail pattern administrator group, which has full list, detail, create, update and
 * delete rights on both e-mail template groups and e-mail templates.
 */
package welroren.secsignerext;

public class EmailPatternAdminGroup extends DefaultUserGroup {

    /**
     * The constructor is package-private, so only code in this package can create the group. There
     * is no isEnabled override, so DefaultUserGroup decides whether it is enabled.
     */
    EmailPatternAdminGroup() {
        super(DefaultUserGroupName.GROUP_EMAIL_PATTERN_ADMINS, "50012715", "50012716",
                "welroren.secsignid.rest.v1.EMailTemplateGroup.getEMailGroupList",
                "welroren.secsignid.rest.v1.EMailTemplateGroup.getEMailGroupDetails",
                "welroren.secsignid.rest.v1.EMailTemplateGroup.updateEMailGroup",
                "welroren.secsignid.rest.v1.EMailTemplateGroup.createEMailGroup",
                "welroren.secsignid.rest.v1.EMailTemplateGroup.deleteEMailGroup",
                "welroren.secsignid.rest.v1.EMailPattern.getEMailTemplateList",
                "welroren.secsignid.rest.v1.EMailPattern.getEMailTemplateDetails",
                "welroren.secsignid.rest.v1.EMailPattern.updateEMailTemplate",
                "welroren.secsignid.rest.v1.EMailPattern.createEMailTemplate",
                "welroren.secsignid.rest.v1.EMailPattern.deleteEMailTemplate");
    }

}
