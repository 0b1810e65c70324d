/*
 * Builds the template manager group from a name constant, the same two code strings as the
 * template administrator group, and 27 REST method names passed to SignaturePortalGroup. The list
 * equals the administrator's 24 entries plus createWorkflowTemplate, useWorkflowTemplate and
 * startWorkflowFromTemplate, so keeping the two classes in step means editing both lists.
 */
package welroren.secsignerext;

/**
 * The <strong>Template Manager</strong> provides read/write access to templates and template documents
 * and allows starting workflows from templates.
 */
public class TemplateManagerGroup extends SignaturePortalGroup {

    /**
     * Takes no parameters; each instance is configured entirely by the literals in the super call
     * below.
     */
    public TemplateManagerGroup() {
        // The two entries placed before the Template Scope marker cover using a template and
        // starting a workflow from it, which the administrator list lacks. After the marker come
        // five template and five template-document operations, then a user profile read and five
        // search calls. Read calls follow for patterns, contexts, procuration abbreviations,
        // metadata types, annotations and actions, and the list ends with the only setter,
        // setSigAnnotationOptionsForWorkflow.
        super(DefaultUserGroupName.SIGNATURE_GROUP_TEMPLATE_MANAGER,
                "50012605",
                "50012606",
                "welroren.secsignid.rest.signatureportal.v1.SPTemplate.useWorkflowTemplate",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflowFromTemplate",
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
