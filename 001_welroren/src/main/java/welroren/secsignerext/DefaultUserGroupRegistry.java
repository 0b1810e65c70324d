package welroren.secsignerext;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the single instance of every default user group; its size is compared with the
 * DefaultUserGroupName descriptions when the groups are checked.
 */
public final class DefaultUserGroupRegistry {

	/**
	 * Built once at class initialisation, so a throwing group constructor fails this class. List
	 * order is the order in which groups are checked.
	 */
	private static final List<DefaultUserGroup> defaultUserGroups = Collections.unmodifiableList(Arrays.asList(new AdminGroupViewAdminPermissions(),
			new UserAdminPermissions(),
			new UserGroupAdminPermissions(),
			new TenantAdminPermissions(),
			new OidcGroup(),
			new SamlAdminGroupRights(),
			new OidcIdentityProviderGroup(),
			new SignatureImageEditorPermissions(),
			new UserIdInfoPermissions(),
			new SupportAccountGroupRights(),
			new IdentificationServiceGroup(),
			new AtlassianAddonGroup(),
			new SigningGroupOne(),
			new SigningGroupThree(),
			new SigningGroupTwo(),
			new AdfsAddon(),
			new CustomAddonGroup(),
			new AddonGroupTwo(),
			new AddonGroupThree(),
			new InstallClientGroup(),
			new SignaturePortalApiGroup(),
			new SignaturePortalWorkflowStartGroup(),
			new WorkflowGroupOne(),
			new WorkflowGroupTwo(),
			new TemplateManagerGroup(),
			new TemplateAdministratorGroup(),
			new TemplateEditorGroup(),
			new TemplateUserGroup(),
			new TemplateGroupOne(),
			new PermalinkStarterGroup(),
			new WorkflowSignerGroup(),
			new DocumentVerifierGroup(),
			new WorkflowReviewerGroup(),
			new WorkflowObserverGroup(),
			new WorkflowAdministratorGroup(),
			new RemoteAdvancedSignatureGroup(),
			new RemoteQualifiedSignatureGroup(),
			new RemoteDigitalSealSignatureGroup(),
			new LocalSimpleSignatureGroup(),
			new LocalAdvancedSignatureGroup(),
			new LocalQualifiedSignatureGroup(),
			new LocalDigitalSealSignatureGroup(),
			new TimestampSignatureGroup(),
			new SignatureVerificationGroup(),
			new GeneralSignatureGroup(),
			new SecSignerUsageGroup(),
			new BulkSignatureGroup(),
			new ArchiveGroupOne(),
			new AutomaticSignaturePositionGroup(),
			new ArchiveGroupTwo(),
			new ArchiveGroupThree(),
			new ArchiveUserGroup(),
			new ArchiveMaintainerGroup(),
			new ArchiveViewerGroup(),
			new EmailPatternAdminGroup(),
			new EmailPatternEditorGroup(),
			new OrgGroupOne(),
			new OrgGroupTwo(),
			new OrgGroupThree(),
			new OrgGroupFour(),
			new OrgGroupFive(),
			new OrgGroupSix(),
			new OrgGroupSeven(),
			new OrgGroupEight(),
			new UserGroupOne(),
			new ManageSmartcardsGroup(),
			new SoftKeyManagePermissions()
			));

	public static Collection<DefaultUserGroup> getDefaultUserGroups() {
		// Returns the same unmodifiable list on every call; callers cannot change it.
		return defaultUserGroups;
	}

	/**
	 * Returns a new list, in registry order, of the groups whose class annotation value equals the
	 * given string exactly.
	 */
	public static List<DefaultUserGroup> getDefaultUserGroupsByAnnotation(@NotNull String annotation) {
		return DefaultUserGroupRegistry.getDefaultUserGroups().stream()
				.filter(defaultGroup -> matchesAnnotation(defaultGroup, annotation))
				.collect(Collectors.toList());
	}

	private static boolean matchesAnnotation(DefaultUserGroup group, @NotNull String annotation) {
		DefaultUserGroupAnnotation annotationObject = group.getClass().getAnnotation(DefaultUserGroupAnnotation.class);
		// Groups without the annotation never match.
		return annotationObject != null && annotation.equals(annotationObject.value());
	}
}
