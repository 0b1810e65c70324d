/*
 * Creates the template user group with null for both code arguments and seven REST method names,
 * every one of which also appears in the template manager list.
 */
package welroren.secsignerext;

/**
 * The role <strong>Template User</strong> has access to templates but cannot change them.
 * The group can start workflows from templates.
 */
@TypeMarker
public class TemplateUserGroup extends SignaturePortalGroup {
    public TemplateUserGroup() {
        // For templates and template documents only list and details reads appear, with no create,
        // update or delete, alongside useWorkflowTemplate, startWorkflowFromTemplate and the
        // annotation setter.
        super(DefaultUserGroupName.SIGNATURE_GROUP_TEMPLATE_USER,
                null,
                null,
                "welroren.secsignid.rest.signatureportal.v1.SPTemplate.useWorkflowTemplate",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflowFromTemplate",
                "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList",
                "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateDetails",
                "welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.getTemplateDocumentList",
                "welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.getTemplateDocumentDetails",
                "welroren.secsignid.rest.signatureportal.v1.SPSignatureAnnotation.setSigAnnotationOptionsForWorkflow"
        );
    }
}
