package welroren.secsignerext;

import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.Org;
import welroren.mobile.bo.CntngntTemplate;
import welroren.mobile.bo.PaymentUserInfo;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.StripeSub;
import welroren.pintan.bo.PinTanAdmin;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UsrCntngntPckg;

/**
 * A service for migrating data during or after changing a user from main organization to tenant organization.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = true)
public class UserMigrationService
{
	@Injected private Connection connection;
	@Injected private RequestContext requestContext;
	@Injected private IdProfileStore idProfileStore;
	@Injected private UserContingentManager userContingentManager;
	@Injected private OrgService orgService;
	@Injected private SecSignIdProvider secSignIdProvider;
	@Injected private ContactDirConfigService contactDirConfigService;
	@Injected private ContactDirectorySessionlessService contactDirectorySessionlessService;
	@Injected private ContactDirectoryShareSessionlessService contactDirectoryShareSessionlessService;
	@Injected private StripeSubServiceInterface stripeSubService;
	@Injected private PaymentUserInfoDao paymentUserInfoDao;

	@Injected private CntngntTemplateService cntngntTemplateService;

	/**
	* Create new tenant for this user and create new TenantAdmin for it.
	*
	* @param mainOrgIdForNewTenant parent OrgId for new tenant
	* @param emailOrMsisdnOfInitialTenantAdmin email or mobile number as username for the new TenantAdmin
	* @return the secSignID credentials of the newly migrated TenantAdmin
	*/
	public SecSignID createTenantFromStripe(@NotNull Long mainOrgIdForNewTenant, @NotNull String emailOrMsisdnOfInitialTenantAdmin) throws SQLException, RestException, ServiceException 
	{
		// The buyer's account on the parent organization supplies the profile names, the email
		// fallback and the user id recorded as the one who changed the status.
		SecSignID existingUserOnSystemOrg = secSignIdProvider.getSecSignIdForUsername(emailOrMsisdnOfInitialTenantAdmin, mainOrgIdForNewTenant, true);

		// Shortnames are exactly eight lowercase letters, produced with the PIN generator under
		// this policy.
		PinTanAdmin shortnameConfig = new PinTanAdmin();
		shortnameConfig.setAllowDigits(false);
		shortnameConfig.setAllowLowerCase(true);
		shortnameConfig.setAllowUpperCase(false);
		shortnameConfig.setAllowSpecialChars(false);
		shortnameConfig.setMinPinLength(8);
		shortnameConfig.setMaxPinLength(8);

		String shortNameForOrg;
		// Draw again until no organization already uses the shortname. Each draw costs one lookup
		// on the same connection.
		do 
		{
			shortNameForOrg = AuthService.generatePin(shortnameConfig);
		} while (DaoFactory.getDao(OrgDao.class).existsByShortName(shortNameForOrg, connection));

		String orgNameForOrg = "Tenant of " + emailOrMsisdnOfInitialTenantAdmin;
		Org tenantOrg = orgService.createOrg(null, shortNameForOrg, orgNameForOrg, null, mainOrgIdForNewTenant);
		Long tenantOrgId = tenantOrg.getId();
		// An org without an id cannot carry config, restriction or admin, so creation stops here
		// with a 500.
		if (tenantOrgId == null)
		{
			throw new RestException("Organization could not be created. Id of new created org is null.", 500);
		}

		BaseUrl baseUrl;
		try
		{
			// The tenant's base URL is the parent's base URL with the new shortname added. A
			// malformed parent URL aborts after the org row already exists.
			baseUrl = new BaseUrl(AppUrls.getBaseUrlByOrgId(mainOrgIdForNewTenant));
		}
		catch (MalformedURLException e)
		{
			throw new RestException("Can't parse base url for OrgId " + mainOrgIdForNewTenant, e);
		}
		baseUrl.addShortName(shortNameForOrg);
		String baseUrlForNewTenant = baseUrl.toUrlString();

		// Create an orgConfig with default values.
		orgService.createOrgConfig(tenantOrgId, baseUrlForNewTenant, false);
		
		// Create an orgRestriction for the new tenant.
		orgService.createOrgRestriction(tenantOrgId, (Long) null);
		
		orgService.clearOrgData(tenantOrgId, mainOrgIdForNewTenant, false, false);
				
		ContactDirPerson profileOnSystemOrg = idProfileStore.getNameParts(existingUserOnSystemOrg.getUserIdId());
		// Throws if neither the profile nor the username supplies an email, after the org, its
		// config and its restriction are already created.
		String emailOfInitialTenantAdmin = getUserEmail(profileOnSystemOrg, emailOrMsisdnOfInitialTenantAdmin);

		Long statusChangedByUserId = existingUserOnSystemOrg.getUserIdId();
		// Create NamedNumber as feature for the user on the tenant.
		NamedNumber paymentProviderFeature = new NamedNumber(8, "User " + emailOrMsisdnOfInitialTenantAdmin + " bought a tenant with Stripe payment");

		SecSignID secSignIdOfNewTenantAdminOnTenant = orgService.createFirstAdminUser(
			mainOrgIdForNewTenant,
			tenantOrgId,
			emailOrMsisdnOfInitialTenantAdmin,
			emailOfInitialTenantAdmin,
			profileOnSystemOrg.getFirstName(),
			profileOnSystemOrg.getLastName(),
			statusChangedByUserId,
			paymentProviderFeature,
			false,
			false,
			true
		);

		// Boolean.parseBoolean yields false for null and for any value other than "true" (ignoring
		// case), so sharing happens only on an explicit true.
		if (Boolean.parseBoolean(contactDirConfigService.getConfig(tenantOrgId, ContactDirConfigService.ContactDirSetting.ALLOW_ORG_SHARE).getDescription()))
		{
			// Create a contact directory for the new TenantAdmin and share it within the tenant organization.
			ContactCategoryTO ownContactDirectory = contactDirectorySessionlessService.createContactDirectory(tenantOrgId, secSignIdOfNewTenantAdminOnTenant.getUserIdId(), tenantOrg.getName());
			contactDirectoryShareSessionlessService.createOrgShare(tenantOrgId, ownContactDirectory.getId());
		}
		requestContext.addOrg(tenantOrg, connection);

		Logger.logInfo("Inserted new Tenant with OrgId " + tenantOrgId + " of parentOrgId " + mainOrgIdForNewTenant + " with shortname \"" + shortNameForOrg + "\" and name \"" + orgNameForOrg + "\" and baseUrl " + baseUrlForNewTenant);
		return secSignIdOfNewTenantAdminOnTenant;
	}

	/**
	 * Returns the email address from the user profile if set, otherwise the username if it is an email address.
	 * Used to determine which value to use as the email of the new TenantAdmin on the tenant.
	 */
	public static String getUserEmail(@NotNull ContactDirPerson profileOnSystemOrg, @NotNull String emailOrMsisdnOfInitialTenantAdmin) throws RestException
	{
		Objects.requireNonNull(profileOnSystemOrg, "Can't get email because the profile is null");
		Objects.requireNonNull(emailOrMsisdnOfInitialTenantAdmin, "Can't get email because the username is null");
		// A profile email takes precedence and is not checked against the pattern below.
		if (profileOnSystemOrg.getEmail() != null)
		{
			return profileOnSystemOrg.getEmail();
		}
		else if (emailOrMsisdnOfInitialTenantAdmin.matches("^(?=.{1,64}@)[\\p{L}0-9_-]+(\\.[\\p{L}0-9_-]+)*@\\p{L}+[^-][\\p{L}0-9-]+(\\.[\\p{L}0-9-]+)*(\\.\\p{L}{2,})$"))
		{
			Logger.logInfo("Email is not set in IDProfile but username is an email address, so we use it instead");
			return emailOrMsisdnOfInitialTenantAdmin;
		}
		else
		{
			Logger.logError("Email is not set in the ID Profile and username is also not an email address.");
			throw new RestException("No Email address known for user. Neither in the ID Profile, not as the username.");
		}
	}

	/**
	 * Names a user at an outside service without the plain values: the SHA-256, in hex, of the
	 * email and the SecSign ID.
	 */
	public static String hashIdentifier(@NotNull String email, @NotNull String secSignId)
	{
		return HashUtils.toHex(HashUtils.hash((email + ":" + secSignId).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
	}

	/**
	 * Set the AccessStatus of a user to migrated
	 */
	public void setUserStatusMigrated(@NotNull SecSignID secSignIdOfNewTenantAdminOnSystem, @NotNull Long newTenantOrgId, @NotNull Long statusChangedByUserId) throws DatabaseException, SQLException, ServiceException 
	{
		Objects.requireNonNull(secSignIdOfNewTenantAdminOnSystem, "Can't set user status to migrated because the secSignID is null");
		Objects.requireNonNull(newTenantOrgId, "Can't set user status to migrated because the newTenantOrgId is null");
		Objects.requireNonNull(statusChangedByUserId, "Can't set user status to migrated because the statusChangedByUserIdId is null");
		Logger.logInfo("Setting user status of SecSign ID " + secSignIdOfNewTenantAdminOnSystem.getUserName() + " (OrgId: " + secSignIdOfNewTenantAdminOnSystem.getOrgId() + ") to 'migrated' because it was migrated to tenant " + OrgDao.getShortNameByOrgId(newTenantOrgId, connection) + "(OrgId: " + newTenantOrgId + ')');
		SecSignIdLockRequest lockRequest = new SecSignIdLockRequest();
		lockRequest.setUserIdId((long) secSignIdOfNewTenantAdminOnSystem.getUserIdId().intValue());
		lockRequest.setStatusTypeId(9);
		lockRequest.setReason("User was migrated to tenant " + OrgDao.getShortNameByOrgId(newTenantOrgId, connection) + "(OrgId: " + newTenantOrgId + ')');
		lockRequest.setCreatedBy(statusChangedByUserId);
		LockResult status = DaoFactory.getDao(UserStatusService.class).changeStatus(lockRequest, connection);
		Logger.logInfo("Changed account status " + status.getStatusCode() + ' ' + status.getStatusMsg());
	}

	/**
	 * Copy the password and id profile data from the user on the main organization to the user on the tenant
	 * and migrate remote signature accounts, contingent packages, payment user info and the Stripe subscription.
	 * @param secSignIdOfNewTenantAdminOnSystem the secSignID of the newly migrated tenant admin on the system organization
	 * @param secSignIdOfNewTenantAdminOnTenant the secSignID of the newly migrated tenant admin on their new tenant
	 * @param withMobileUserData true to move all contingent packages and the Stripe subscription to the tenant, false to migrate only one time and Stripe packages and cancel the Stripe subscription
	 */
	public void migrateUserData(@NotNull SecSignID secSignIdOfNewTenantAdminOnSystem, @NotNull SecSignID secSignIdOfNewTenantAdminOnTenant, boolean withMobileUserData) throws ServiceException, RestException, DatabaseException, SQLException, DaoException
	{
		Objects.requireNonNull(secSignIdOfNewTenantAdminOnSystem, "Can't copy data to newly migrated user because the userOnMainOrg is null");
		Objects.requireNonNull(secSignIdOfNewTenantAdminOnTenant, "Can't copy data to newly migrated user because the userOnTenant is null");
		Logger.logInfo("Migrate data from SecSign ID " + secSignIdOfNewTenantAdminOnSystem.getUserName() + " (OrgId: " + secSignIdOfNewTenantAdminOnSystem.getOrgId() + ") to SecSign ID " + secSignIdOfNewTenantAdminOnTenant.getUserName() + " (OrgId: " + secSignIdOfNewTenantAdminOnTenant.getOrgId() + ')');
		// Hash and salt are copied as a pair because the hash only verifies with its own salt, so
		// the user keeps the same password on the tenant.
		secSignIdOfNewTenantAdminOnTenant.setPassword(secSignIdOfNewTenantAdminOnSystem.getPassword());
		secSignIdOfNewTenantAdminOnTenant.setSalt(secSignIdOfNewTenantAdminOnSystem.getSalt());
		DaoFactory.getDao(PasswordService.class).updatePasswordAndSalt(secSignIdOfNewTenantAdminOnTenant, secSignIdOfNewTenantAdminOnSystem.getPassword(), secSignIdOfNewTenantAdminOnSystem.getSalt(), connection);
		Logger.logInfo("Copied password data from SecSign ID");
		ContactDirPerson profileOnMainOrg = idProfileStore.getNameParts(secSignIdOfNewTenantAdminOnSystem.getUserIdId());
		// This is the same object as profileOnMainOrg, not a copy. Clearing its id and user id
		// leaves only the person data for updateIdProfile to write onto the tenant user.
		ContactDirPerson profileOnTenant = profileOnMainOrg;
		profileOnTenant.setId((Long) null);
		profileOnTenant.setUserId(null);
		idProfileStore.updateIdProfile(secSignIdOfNewTenantAdminOnTenant.getUserIdId(), profileOnTenant);
		Logger.logInfo("Copied id profile data from SecSign ID");
		// Returns how many accounts moved; a count of zero is not logged.
		long migratedRemoteSignatureAccounts = DaoFactory.getDao(RemSigProvAccntDao.class).migrateAccounts(secSignIdOfNewTenantAdminOnSystem.getOrgId(), secSignIdOfNewTenantAdminOnSystem.getUserIdId(), secSignIdOfNewTenantAdminOnTenant.getOrgId(), secSignIdOfNewTenantAdminOnTenant.getUserIdId(), connection);
		if(migratedRemoteSignatureAccounts > 0)
		{
			Logger.logInfo("Migrated " + migratedRemoteSignatureAccounts + " remote signature accounts to tenant.");
		}
		
		// Without a contingent on the main org no packages move, but payment info and the Stripe
		// subscription below are still handled.
		UserContingent userContingentOnMainOrg = DaoFactory.getDao(UserContingentDao.class).findByUser(secSignIdOfNewTenantAdminOnSystem, connection);
		if (userContingentOnMainOrg != null)
		{
			// Create a new UserContingent for the new tenantAdmin on the new tenant organization.
			Long userContingentIdOnTenant = userContingentManager.getOrCreateUserContingent((String) null, secSignIdOfNewTenantAdminOnTenant.getOrgId(), secSignIdOfNewTenantAdminOnTenant.getOrgId());
			// Copy remaining contingent packages from the old UserContingent (users main org) to the new UserContingent (on the tenant organization).
			if (withMobileUserData)
			{
				// Every package moves and each original is deactivated.
				long migratedPackages = migrateUserPackages(userContingentOnMainOrg.getId(), userContingentIdOnTenant, secSignIdOfNewTenantAdminOnTenant.getUserIdId(), secSignIdOfNewTenantAdminOnTenant.getOrgId(), secSignIdOfNewTenantAdminOnSystem.getUserName());
				if (migratedPackages > 0)
				{
					Logger.logInfo("Migrated " + migratedPackages + " user contingent packages to tenant.");
				}
			}
			else
			{
				// Only one-time packages move as they are. Stripe packages with remaining
				// contingent become new one-time packages.
				long migratedPackages = migrateOneTimeAndStripePackages(userContingentOnMainOrg.getId(), userContingentIdOnTenant, secSignIdOfNewTenantAdminOnTenant.getUserIdId(), secSignIdOfNewTenantAdminOnTenant.getOrgId(), secSignIdOfNewTenantAdminOnSystem.getUserName());
				if(migratedPackages > 0)
				{
					Logger.logInfo("Migrated " + migratedPackages + " user contingent packages to tenant.");
				}
			}
		}
		PaymentUserInfo oldUserInfo = paymentUserInfoDao.findPaymentUserInfo(secSignIdOfNewTenantAdminOnSystem.getUserIdId(), secSignIdOfNewTenantAdminOnSystem.getOrgId());
		// The user type is written for the tenant user before the old row is deleted, so a failing
		// write leaves the old row in place.
		if ((oldUserInfo != null) && (oldUserInfo.getUserType()!=null))
		{
			paymentUserInfoDao.setUserType(oldUserInfo.getUserType(), secSignIdOfNewTenantAdminOnTenant.getUserIdId(), secSignIdOfNewTenantAdminOnTenant.getOrgId());
			paymentUserInfoDao.deleteByUserId(secSignIdOfNewTenantAdminOnSystem.getUserIdId());
		}
		StripeSub stripeSub = stripeSubService.getStripeSubByUserId(secSignIdOfNewTenantAdminOnSystem.getUserIdId());
		// Migrate or cancel a Stripe subscription that is not canceled yet.
		if (stripeSub != null)
		{
			// A canceled subscription is left untouched and does not block creating a new one.
			if("canceled".equals(stripeSub.getStatus()))
			{
				Logger.logInfo("There is a StripeSub with status canceled and id " + stripeSub.getSubscriptionId() + ". Allowing to create a new one");
			}
			else if(withMobileUserData)
			{
				stripeSubService.migrateStripeSub(stripeSub.getId(), secSignIdOfNewTenantAdminOnTenant.getUserIdId(), secSignIdOfNewTenantAdminOnTenant.getOrgId());
			}
			else
			{
				Logger.logInfo("There is a StripeSub with status " + stripeSub.getStatus() + " and id " + stripeSub.getSubscriptionId() + ". Will cancel this subscription.");
				// Without mobile data the subscription is not moved, so it is cancelled at Stripe
				// under the org it belongs to.
				StripeApi.cancelSubscription(stripeSub.getSubscriptionId(), stripeSub.getOrgId());
			}			
		}
	}

	/**
	 * Move all contingent packages of the user from the old user contingent to the new user contingent and deactivate the old packages.
	 * @param userContingentIdOnMainOrg the user's ID of UserContingent entry on the main organization where the user currently has their contingent packages
	 * @param userContingentIdOnTenant the user's ID of the UserContingent entry on the new tenant organization where we want to copy the packages to
	 * @param userIdOfNewTenantAdminOnTenant the user's ID (not secsignid id, but user id) on the new tenant organization
	 * @param tenantOrgId the OrgId of the new tenant organization that the user was migrated to
	 * @param usernameOfNewTenantAdminOnMainOrgOrLabel the username as on the main organization
	 */
	private final long migrateUserPackages(@NotNull Long userContingentIdOnMainOrg, @NotNull Long userContingentIdOnTenant, @NotNull Long userIdOfNewTenantAdminOnTenant, @NotNull Long tenantOrgId, @NotNull String usernameOfNewTenantAdminOnMainOrgOrLabel) throws SQLException, RestException, DatabaseException, ServiceException
	{
		Objects.requireNonNull(userContingentIdOnMainOrg, "Can't migrate user packages to tenant because userContingentId is null");
		Objects.requireNonNull(userContingentIdOnTenant, "Can't migrate user packages to tenant because tenantUserContingentId is null");
		Objects.requireNonNull(userIdOfNewTenantAdminOnTenant, "Can't migrate user packages to tenant because createdByUserIdId is null");
		Objects.requireNonNull(tenantOrgId, "Can't migrate user packages to tenant because tenantOrgId is null");
		// An empty list returns 0 without logging or writing anything.
		List<UsrCntngntPckg> oldPackages = DaoFactory.getDao(ContingentPackageDao.class).findByUserContingent(userContingentIdOnMainOrg, false, connection);
		if(oldPackages.isEmpty())
		{
			return 0;
		}
		Logger.logInfo("Will copy all existing contingent packages of the new TenantAdmin to the newly created tenant and deactivate the old packages on the main org.");
		for (UsrCntngntPckg packageOnMainOrg : oldPackages)
		{
			// Remember the old package ID before inserting the package as a new entry.
			Long idOfPackageOnMainOrg = packageOnMainOrg.getId();
			// Clearing the id makes the package go in as a new row on the tenant, while the saved
			// id still points deactivation at the original.
			packageOnMainOrg.setId((Long) null);
			DaoFactory.getDao(ContingentPackageDao.class).addCustomPackage(packageOnMainOrg, userContingentIdOnTenant, userIdOfNewTenantAdminOnTenant, tenantOrgId, connection);
			// Deactivate the old contingent package
			DaoFactory.getDao(ContingentPackageDao.class).deactivatePackage(idOfPackageOnMainOrg, connection);
		}
		// Counts every package read, since each one was copied and deactivated.
		return oldPackages.size();
	}

	/**
	 * Copy the one time packages of the user to the new user contingent and deactivate the old ones,
	 * and create new one time packages on the tenant for monthly and yearly Stripe packages with remaining contingent.
	 * @param userContingentIdOnMainOrg the user's ID of UserContingent entry on the main organization where the user currently has their contingent packages
	 * @param userContingentIdOnTenant the user's ID of the UserContingent entry on the new tenant organization where we want to copy the packages to
	 * @param userIdOfNewTenantAdminOnTenant the user's ID (not secsignid id, but user id) on the new tenant organization
	 * @param tenantOrgId the OrgId of the new tenant organization that the user was migrated to
	 * @param usernameOfNewTenantAdminOnMainOrgOrLabel the username as on the main organization, used in the names of the migrated packages
	 */
	private final long migrateOneTimeAndStripePackages(@NotNull Long userContingentIdOnMainOrg, @NotNull Long userContingentIdOnTenant, @NotNull Long userIdOfNewTenantAdminOnTenant, @NotNull Long tenantOrgId, @NotNull String usernameOfNewTenantAdminOnMainOrgOrLabel) throws SQLException, RestException, DatabaseException, ServiceException, DaoException
	{
		Objects.requireNonNull(userContingentIdOnMainOrg, "Can't migrate user packages to tenant because userContingentId is null");
		Objects.requireNonNull(userContingentIdOnTenant, "CaCan'tnt migrate user packages to tenant because tenantUserContingentId is null");
		Objects.requireNonNull(userIdOfNewTenantAdminOnTenant, "Can't migrate user packages to tenant because createdByUserIdId is null");
		Objects.requireNonNull(tenantOrgId, "Can't migrate user packages to tenant because tenantOrgId is null");

		long migratedUsrCntngntPkgCount = 0;
		
		//Get only remaining one time packages to migrate.
		List<UsrCntngntPckg> oldPackages = DaoFactory.getDao(ContingentPackageDao.class).findByUserContingent(userContingentIdOnMainOrg, false, connection);
		// Only ONE_TIME packages move in this pass. Stripe packages are converted below, and other
		// pay types stay behind.
		List<UsrCntngntPckg> oldOneTimePackages = oldPackages.stream().filter(packageOnMainOrg -> packageOnMainOrg.getCntngntPayTypeId().equals(PayType.ONE_TIME)).collect(Collectors.toList());
		
		if(oldOneTimePackages.isEmpty())
		{
			Logger.logInfo("No one time packages to migrate");
		}
		else
		{
			Logger.logInfo("Will copy all existing one time contingent packages of the user to the tenant");
			for (UsrCntngntPckg packageOnMainOrg : oldOneTimePackages)
			{
				// Remember the old package ID before inserting the package as a new entry.
				Long idOfPackageOnMainOrg = packageOnMainOrg.getId();
				packageOnMainOrg.setId((Long) null);
				packageOnMainOrg.setName("Migrated One Time Package for " + usernameOfNewTenantAdminOnMainOrgOrLabel + ": " + packageOnMainOrg.getName());
				DaoFactory.getDao(ContingentPackageDao.class).addCustomPackage(packageOnMainOrg, userContingentIdOnTenant, userIdOfNewTenantAdminOnTenant, tenantOrgId, connection);
				// Deactivate the old contingent package
				DaoFactory.getDao(ContingentPackageDao.class).deactivatePackage(idOfPackageOnMainOrg, connection);
			}
			migratedUsrCntngntPkgCount = oldOneTimePackages.size();
		}	
		
		//Get only remaining monthly packages to migrate. On the new tenant they become one time packages.
		List<UsrCntngntPckg> oldMonthlyPackages = DaoFactory.getDao(ContingentPackageDao.class).findByUserContingent(userContingentIdOnMainOrg, false, connection);
		// Monthly Stripe packages qualify only with qualified remote signatures left
		// (getQualifiedRmtSig() > 0). The originals are copied as one-time packages and are not
		// deactivated here.
		List<UsrCntngntPckg> oldMonthlyStripePackages = oldMonthlyPackages.stream().filter(packageOnMainOrg -> packageOnMainOrg.getCntngntPayTypeId().equals(PayType.STRIPE)).filter(packageOnMainOrg -> packageOnMainOrg.getRuntime().equals(RuntimeType.MONTHLY)).filter(packageOnMainOrg -> packageOnMainOrg.getQualifiedRmtSig()>0).collect(Collectors.toList());
		if(oldMonthlyStripePackages.isEmpty())
		{
			Logger.logInfo("No monthly Stripe packages to migrate");
		}
		else
		{
			Logger.logInfo("Will create new one time packages for remaining QES in the existing monthly Stripe packages");
			for (UsrCntngntPckg monthlyStripePackage : oldMonthlyStripePackages)
			{
				monthlyStripePackage.setId((Long) null);
				monthlyStripePackage.setCntngntPayTypeId(PayType.ONE_TIME);
				monthlyStripePackage.setName("Migrated Package for " + usernameOfNewTenantAdminOnMainOrgOrLabel + ": " + monthlyStripePackage.getName());
				DaoFactory.getDao(ContingentPackageDao.class).addCustomPackage(monthlyStripePackage, userContingentIdOnTenant, userIdOfNewTenantAdminOnTenant, tenantOrgId, connection);
			}
			migratedUsrCntngntPkgCount = migratedUsrCntngntPkgCount + oldMonthlyStripePackages.size();
		}
		
		//Get only remaining yearly packages to migrate. On the new tenant they become one time packages.
		List<UsrCntngntPckg> oldYearlyPackages = DaoFactory.getDao(ContingentPackageDao.class).findByUserContingent(userContingentIdOnMainOrg, false, connection);
		// Yearly Stripe packages qualify only with a positive identification contingent left; null
		// counts as none.
		List<UsrCntngntPckg> oldYearlyStripePackages = oldYearlyPackages.stream().filter(packageOnMainOrg -> packageOnMainOrg.getCntngntPayTypeId().equals(PayType.STRIPE)).filter(packageOnMainOrg -> packageOnMainOrg.getRuntime().equals(RuntimeType.YEARLY)).filter(packageOnMainOrg -> (packageOnMainOrg.getIdentification()!=null) && (packageOnMainOrg.getIdentification()>0)).collect(Collectors.toList());
		if(oldYearlyStripePackages.isEmpty())
		{
			Logger.logInfo("No yearly Stripe packages to migrate");
		}
		else
		{
			Logger.logInfo("Will create new one time packages for remaining idents in the existing yearly Stripe packages");
			for (UsrCntngntPckg yearlyStripePackage : oldYearlyStripePackages)
			{
				// The remaining identifications are capped by how much of the yearly template the
				// started months cover.
				long yearlyIdentificationContingent = getYearlyTemplateIdentification(yearlyStripePackage, tenantOrgId);
				Long migratedIdentification = adjustIdentification(yearlyStripePackage, yearlyIdentificationContingent);
				if (!Objects.equals(yearlyStripePackage.getIdentification(), migratedIdentification))
				{
					Logger.logInfo("Reducing identification contingent of yearly Stripe package \"" + yearlyStripePackage.getName() + "\" from " + yearlyStripePackage.getIdentification() + " to " + migratedIdentification + " based on yearly template identification " + yearlyIdentificationContingent + " and started months " + getPackageAgeMonths(yearlyStripePackage) + " (notValidBefore: " + yearlyStripePackage.getNotValidBefore() + ", notValidAfter: " + yearlyStripePackage.getNotValidAfter() + ").");
					yearlyStripePackage.setIdentification(migratedIdentification);
				}
				// The id is cleared and the pay type switched, so the yearly package lands on the
				// tenant as a new one-time package.
				yearlyStripePackage.setId((Long) null);
				yearlyStripePackage.setCntngntPayTypeId(PayType.ONE_TIME);
				yearlyStripePackage.setName("Migrated Package for " + usernameOfNewTenantAdminOnMainOrgOrLabel + ": " + yearlyStripePackage.getName());
				DaoFactory.getDao(ContingentPackageDao.class).addCustomPackage(yearlyStripePackage, userContingentIdOnTenant, userIdOfNewTenantAdminOnTenant, tenantOrgId, connection);
			}
			migratedUsrCntngntPkgCount = migratedUsrCntngntPkgCount + oldYearlyStripePackages.size();
		}
		return migratedUsrCntngntPkgCount;
	}
	
	/**
	 * Returns the identification count of the single YEARLY template for the package's user type
	 * on the tenant. Falls back to 2 when the user type is missing, when there is not exactly one
	 * such template, or when its value is null or not positive.
	 */
	private final long getYearlyTemplateIdentification(@NotNull UsrCntngntPckg packageToMigrate, @NotNull Long tenantOrgId) throws DaoException
	{
		Objects.requireNonNull(packageToMigrate, "Can't get yearly template identification because packageToMigrate is null");
		Objects.requireNonNull(tenantOrgId, "Can't get yearly template identification because tenantOrgId is null");

		Long cntngntUserTypeId = packageToMigrate.getCntngntUserTypeId();
		if (cntngntUserTypeId == null)
		{
			Logger.logInfo("No cntngntUserTypeId found for package \"" + packageToMigrate.getName() + "\". Using fallback yearly template identification " + 2L + '.');
			return 2L;
		}

		List<CntngntTemplate> yearlySubscriptionTemplates = cntngntTemplateService.findByUserType(cntngntUserTypeId, tenantOrgId).stream().filter(template -> RuntimeType.YEARLY.equals(template.getRuntime())).collect(Collectors.toList());
		// Zero and several yearly templates are treated alike, since neither gives one number to
		// use.
		if (yearlySubscriptionTemplates.size() != 1)
		{
			Logger.logInfo("Expected exactly one yearly stripe subscription template for cntngntUserTypeId " + cntngntUserTypeId + " but found " + yearlySubscriptionTemplates.size() + ". Using fallback yearly template identification " + 2L + '.');
			return 2L;
		}

		Long identification = yearlySubscriptionTemplates.get(0).getIdentification();
		if (identification == null || identification <= 0)
		{
			Logger.logInfo("Yearly stripe subscription template identification is missing or invalid for cntngntUserTypeId " + cntngntUserTypeId + ". Using fallback yearly template identification " + 2L + '.');
			return 2L;
		}

		return identification;
	}

	/**
	 * Caps the remaining identifications by the share of the yearly template covered by started
	 * months, rounded up. Example: template 4, package 10 and 5 started months give ceil(4 × 5/12)
	 * = ceil(1.67) = 2, so 2 are kept; from 12 months on the cap is 4. A null or non-positive
	 * package value, or an age of 0, is returned unchanged.
	 */
	private static Long adjustIdentification(@NotNull UsrCntngntPckg packageToMigrate, long yearlyTemplateIdentification)
	{
		Objects.requireNonNull(packageToMigrate, "Can't adjust identification because packageToMigrate is null");
		Long packageIdentification = packageToMigrate.getIdentification();
		if (packageIdentification == null || packageIdentification <= 0)
		{
			return packageIdentification;
		}

		int monthsFromPackage = getPackageAgeMonths(packageToMigrate);
		if (monthsFromPackage <= 0)
		{
			return packageIdentification;
		}

		long maxAllowedIdentifications;
		if (monthsFromPackage >= 12)
		{
			maxAllowedIdentifications = yearlyTemplateIdentification;
		}
		else
		{
			// 12d forces floating division; integer division would give 0 for every month count
			// below 12.
			double allowedIdentificationsFromStartedMonths = yearlyTemplateIdentification * (monthsFromPackage / 12d);
			maxAllowedIdentifications = (long) Math.ceil(allowedIdentificationsFromStartedMonths);
		}

		// The result never raises the contingent, it can only lower it.
		return Math.min(packageIdentification, maxAllowedIdentifications);
	}

	/**
	 * Counts started months from notValidBefore up to notValidAfter, with a partial month counting
	 * as one. Example: 15 Jan to 20 Mar steps to 15 Feb, 15 Mar and 15 Apr, giving 3. Missing
	 * dates, or an end not after the start, give 0.
	 */
	private static int getPackageAgeMonths(@NotNull UsrCntngntPckg packageToMigrate)
	{
		Objects.requireNonNull(packageToMigrate, "Can't determine package age because packageToMigrate is null");
		Date notValidBefore = packageToMigrate.getNotValidBefore();
		Date notValidAfter = packageToMigrate.getNotValidAfter();
		if (notValidBefore == null || notValidAfter == null || !notValidAfter.after(notValidBefore))
		{
			return 0;
		}

		// Calendar.getInstance uses the default time zone and locale, which decide where the month
		// steps fall.
		Calendar startedFromCalendar = Calendar.getInstance();
		startedFromCalendar.setTime(notValidBefore);

		int monthsFromPackage = 0;
		while (startedFromCalendar.getTime().before(notValidAfter))
		{
			startedFromCalendar.add(Calendar.MONTH, 1);
			monthsFromPackage++;
		}
		return monthsFromPackage;
	}
	
	/**
	 * Delete the "UserContingent" entry related to the user
	 * @param secSignIdOfNewTenantAdminOnSystem the secSignID of the old user on the main organization
	 */
	public void deleteOldUserData(@NotNull SecSignID secSignIdOfNewTenantAdminOnSystem) throws SQLException, ServiceException
	{
		Objects.requireNonNull(secSignIdOfNewTenantAdminOnSystem, "Can't delete data on old user because the secSignID is null");
		Logger.logInfo("Deleting UserContingent und Packages for the migrated user " + secSignIdOfNewTenantAdminOnSystem.getUserName() + " on org " + secSignIdOfNewTenantAdminOnSystem.getOrgId());
		DaoFactory.getDao(UserContingentDao.class).deleteByUserIdId(secSignIdOfNewTenantAdminOnSystem.getUserIdId(), connection);
	}
}
