/*
 * Holds the fixed, ordered list of built-in user group definitions that DefaultUserGroup.getAll
 * returns and every check walks through. It can also filter that list by the value of the
 * DefaultUserGroupAnnotation on each definition's class. The list is built once, when the class is
 * loaded, and cannot be changed.
 */
package welroren.secsignerext;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public final class DefaultUserGroupRegistry {

	/**
	 * Order here is the order in which groups are checked and created in each org. Several
	 * definitions share one class under different names, such as PluginAddonGroup, LoginTypeGroup
	 * and AiServerGroup. checkDefaultUserGroups compares this list's size with the number of names
	 * and logs any difference.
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
			new PluginAddonGroup(DefaultUserGroupName.ADDON_GROUP_KEYCLOAK),
			new PluginAddonGroup(DefaultUserGroupName.ADDON_GROUP_NEXTCLOUD),
			new PluginAddonGroup(DefaultUserGroupName.ADDON_GROUP_SHIBBOLETH),
			new AdfsAddon(),
			new CustomAddonGroup(),
			new PluginAddonGroup(DefaultUserGroupName.ADDON_GROUP_TYPO3),
			new PluginRegistrationGroup(),
			new InstallClientGroup(),
			new SignaturePortalApiGroup(),
			new SignaturePortalWorkflowStartGroup(),
			new SignaturePortalApiVerificationGroup(),
			new SignaturePortalApiDownloadGroup(),
			new TemplateManagerGroup(),
			new TemplateAdministratorGroup(),
			new TemplateEditorGroup(),
			new TemplateUserGroup(),
			new WorkflowStarterGroup(),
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
			new SealConfigAdminGroup(),
			new AutomaticSignaturePositionGroup(),
			new AutogenUserCertGroup(),
			new AiServerGroup(DefaultUserGroupName.GROUP_AI_SERVER_USER, ApiMethodNames.aiReadMethods),
			new ArchiveUserGroup(),
			new ArchiveMaintainerGroup(),
			new ArchiveViewerGroup(),
			new EmailPatternAdminGroup(),
			new EmailPatternEditorGroup(),
			new LoginTypeGroup(DefaultUserGroupName.AUTH_GROUP_SECSIGNID_TWO_FACTOR, 1L),
			new LoginTypeGroup(DefaultUserGroupName.AUTH_GROUP_PWD, 2L),
			new LoginTypeGroup(DefaultUserGroupName.AUTH_GROUP_TWOSTEP_PWD_SECSIGNID, 3L),
			new LoginTypeGroup(DefaultUserGroupName.AUTH_GROUP_MAIL_OTP_WITH_PW, 4L),
			new LoginTypeGroup(DefaultUserGroupName.AUTH_GROUP_TOTP_WITH_PW, 5L),
			new LoginTypeGroup(DefaultUserGroupName.AUTH_GROUP_FIDO_WITH_PW, 6L),
			new LoginTypeGroup(DefaultUserGroupName.AUTH_GROUP_FIDO, 7L),
			new LoginTypeGroup(DefaultUserGroupName.AUTH_GROUP_SMS_OTP_WITH_PW),
			new AiServerGroup(DefaultUserGroupName.GROUP_AI_SERVER_ADMIN, ApiMethodNames.aiAllMethods),
			new ManageSmartcardsGroup(),
			new SoftKeyManagePermissions()
			));

	/**
	 * The same unmodifiable list on every call; add or remove throws
	 * UnsupportedOperationException.
	 */
	public static Collection<DefaultUserGroup> getDefaultUserGroups() {
		return defaultUserGroups;
	}

	/**
	 * Keeps registry order and returns a new list; a null annotation fails in matchesAnnotation.
	 */
	public static List<DefaultUserGroup> getDefaultUserGroupsByAnnotation(@NotNull String annotation) {
		return DefaultUserGroupRegistry.getDefaultUserGroups().stream()
				.filter(defaultGroup -> matchesAnnotation(defaultGroup, annotation))
				.collect(Collectors.toList());
	}

	private static boolean matchesAnnotation(DefaultUserGroup group, @NotNull String annotation) {
		// getAnnotation reads the runtime class, so a definition whose class lacks the annotation,
		// and inherits none, never matches. The value must equal the given string exactly.
		DefaultUserGroupAnnotation annotationObject = group.getClass().getAnnotation(DefaultUserGroupAnnotation.class);
		return annotationObject != null && annotation.equals(annotationObject.value());
	}
}
