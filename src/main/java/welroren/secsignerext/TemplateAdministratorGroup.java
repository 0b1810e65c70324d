/*
 * Defines a SignaturePortalGroup subclass whose no-argument constructor fixes three things: the
 * group's name constant, a pair of string codes, and a list of 24 fully qualified REST method
 * names. The class declares no fields or methods of its own, so everything it contributes is in
 * that one super call.
 */
package welroren.secsignerext;

/**
 * Of the classes shown, only this one carries the "template" value; the workflow administrator and
 * reviewer classes use "portfolio", and the template editor and template user classes carry
 * TypeMarker instead.
 */
@DefaultUserGroupAnnotation(value = "template")
public class TemplateAdministratorGroup extends SignaturePortalGroup {
    public TemplateAdministratorGroup() {
        // The list covers reading, updating and deleting templates and template documents, but it
        // has no createWorkflowTemplate, useWorkflowTemplate or startWorkflowFromTemplate entry.
        // The template manager group adds exactly those three on top of an otherwise identical
        // list. The names are plain string literals, so a misspelled or renamed endpoint still
        // compiles without error.
        super(DefaultUserGroupName.SIGNATURE_GROUP_TEMPLATE_ADMINISTRATOR,
                "50012605",
                "50012606",
                // Template Scope
                "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList",
                "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateDetails",
                "welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate",
                "welroren.secsignid.rest.signatureportal.v1.SPTemplate.deleteWorkflowTemplate",
                "welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.getTemplateDocumentList",
                "welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.getTemplateDocumentDetails",
                "welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.createTemplateDocument",
                "welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.updateTemplateDocument",
                "welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.deleteTemplateDocument",
                "welroren.secsignid.rest.signatureportal.v1.SPUserProfile.getUserProfile",
                "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUserProfile",
                "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserProfile",
                "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUsergroups",
                "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUsergroups",
                "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserEmailAddress",
                "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationListForWorkflows",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.getWorkflowContextListForWorkflows",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.getWorkflowSignerPatternListForWorkflows",
                "welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.getWorkflowDocumentPatternListForWorkflows",
                "welroren.secsignid.rest.signatureportal.v1.SPProcuration.getProcurationAbbreviationListForWorkflows",
                "welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.getWorkflowMetaDataTypeListForWorkflows",
                "welroren.secsignid.rest.signatureportal.v1.SPSignatureAnnotation.getSigAnnotationForWorkflowActionList",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowAction.getWorkflowActionsList",
                "welroren.secsignid.rest.signatureportal.v1.SPSignatureAnnotation.setSigAnnotationOptionsForWorkflow"
        );
    }
}
