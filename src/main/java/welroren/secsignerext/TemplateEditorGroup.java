/*
 * Defines the template editor group by passing its name constant, null for both code arguments,
 * and 23 REST method names to the SignaturePortalGroup constructor; no other members are declared.
 */
package welroren.secsignerext;

/**
 * TypeMarker also appears on the template user and workflow signer classes, which are the other
 * groups shown that pass null for both codes.
 */
@TypeMarker
public class TemplateEditorGroup extends SignaturePortalGroup {
    /**
     * The constructor takes no parameters, so every instance is built from the same literals
     * below.
     */
    public TemplateEditorGroup() {
        // Compared with the administrator list, this one adds createWorkflowTemplate but drops
        // getUserProfile and setSigAnnotationOptionsForWorkflow. As a result it keeps the five
        // search entries but has no single-profile read. getSignatureAnnotationListForWorkflows
        // sits under the rest.v1 package, not signatureportal.v1, and must be copied with that
        // prefix.
        super(DefaultUserGroupName.SIGNATURE_GROUP_TEMPLATE_EDITOR,
                null,
                null,
                // Template Scope
                "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList",
                "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateDetails",
                "welroren.secsignid.rest.signatureportal.v1.SPTemplate.createWorkflowTemplate",
                "welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate",
                "welroren.secsignid.rest.signatureportal.v1.SPTemplate.deleteWorkflowTemplate",
                "welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.getTemplateDocumentList",
                "welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.getTemplateDocumentDetails",
                "welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.createTemplateDocument",
                "welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.updateTemplateDocument",
                "welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.deleteTemplateDocument",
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
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowAction.getWorkflowActionsList"
        );
    }
}
