/*
 * Defines the e-mail pattern editor group, which can only list and read accessible e-mail groups
 * but has full template list, detail, create, update and delete rights.
 */
package welroren.secsignerext;

public class EmailPatternEditorGroup extends DefaultUserGroup {

    public EmailPatternEditorGroup() {
        // Editors use the accessible-group operations, while the admin group lists all groups and
        // can also change them.
        super(DefaultUserGroupName.GROUP_EMAIL_PATTERN_EDITORS, "50012713", "50012714",
                "welroren.secsignid.rest.v1.EMailTemplateGroup.getAccessibleEMailGroupList",
                "welroren.secsignid.rest.v1.EMailTemplateGroup.getAccessibleEMailGroupDetails",
                "welroren.secsignid.rest.v1.EMailPattern.getEMailTemplateList",
                "welroren.secsignid.rest.v1.EMailPattern.getEMailTemplateDetails",
                "welroren.secsignid.rest.v1.EMailPattern.updateEMailTemplate",
                "welroren.secsignid.rest.v1.EMailPattern.createEMailTemplate",
                "welroren.secsignid.rest.v1.EMailPattern.deleteEMailTemplate");
    }
}
