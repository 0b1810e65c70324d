/*
 * Maps each default user role to one group object, created once when the enum is loaded.
 * getRoleName delegates to that object's getName, so the role name comes from the group and not
 * from the constant's name.
 */
package welroren.secsignerext;

/**
 * Default user roles
 */
public enum DefaultUserRole {
    WORKFLOW_STARTER(new WorkflowStarterGroup()),
    PERMALINK_STARTER(new PermalinkStarterGroup()),
    SIGNATURE_PORTAL_DOCUMENT_VERIFIER(new DocumentVerifierGroup()),
    WORKFLOW_SIGNER(new WorkflowSignerGroup()),
    WORKFLOW_REVIEWER(new WorkflowReviewerGroup()),
    WORKFLOW_ADMINISTRATOR(new WorkflowAdministratorGroup()),
    WORKFLOW_OBSERVER(new WorkflowObserverGroup()),
    TEMPLATE_MANAGER(new TemplateManagerGroup()),
    TEMPLATE_USER(new TemplateUserGroup()),
    TEMPLATE_EDITOR(new TemplateEditorGroup()),
    TEMPLATE_ADMINISTRATOR(new TemplateAdministratorGroup()),
    TENANT_ADMIN(new TenantAdminPermissions()),
    IDENT_SERVICE_WORKER(new IdentificationServiceGroup());

    /**
     * Shared by every caller for the life of the class, since enum constants are singletons.
     */
    private final DefaultUserGroup implementation;

    DefaultUserRole(final DefaultUserGroup implementation) {
        this.implementation = implementation;
    }

    public DefaultUserGroup getImplementation() {
        return implementation;
    }

    public String getRoleName() {
        return implementation.getName();
    }
}
