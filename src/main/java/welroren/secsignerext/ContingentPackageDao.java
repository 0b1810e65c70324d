package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.CntngntTemplate;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UsrCntngntPckg;

/**
 * list, insert, update delete contingent packages
 */
public class ContingentPackageDao extends BaseDao<UsrCntngntPckg>
{
	public ContingentPackageDao(final RequestContext ctx, final DaoConfig conf)
	{
		super(ctx, conf);
	}


	/* **
	 * SECSIGNER INTERFACE METHODS
	 * **/
	@Override
	protected UsrCntngntPckg newEntity()
	{
		// Supplies empty entities of the type this DAO handles.
		return new UsrCntngntPckg();
	}


	/**
	 * Retrieve all contingent packages for the user contingent
	 *
	 * @param userContingentId the ID of the user contingent for which to retrieve the contingent packages
	 * @param includeDeactivated if true, includes deactivated packages, otherwise only returns active packages
	 * @param connection database connection
	 * @return a list of contingent packages associated with the userContingentId
	 * @throws SQLException if a database error occurs
	 */
	@NotNull
	public List<UsrCntngntPckg> findByUserContingent(@NotNull final Long userContingentId, final boolean includeDeactivated,
		@NotNull final Connection connection) throws SQLException
	{
		Objects.requireNonNull(userContingentId, "Cannot get packages for user contingent userContingentId is null");
		Objects.requireNonNull(connection, "Cannot get packages for user contingent dbConn is null");

		final UsrCntngntPckg ucParams = new UsrCntngntPckg();
		ucParams.setUserContingentId(userContingentId);
		// Leaving deactivated unset adds no filter on it, so active and deactivated packages are
		// both returned.
		if (!includeDeactivated)
			ucParams.setDeactivated(false);
		// Sorting deactivated ascending puts active packages (false) before deactivated ones.
		ucParams.setOrderBy("deactivated ASC, cntngntPayTypeId ASC, runtime ASC");

		return findMatching(ucParams, connection);
	}


	/**
	 * Retrieve all contingent packages for Stripe subscription
	 *
	 * @param userContingentId the ID of the user contingent for which to retrieve the contingent packages
	 * @param stripeSubscriptionId the ID of the Stripe subscription of the package that should be returned
	 * @param includeDeactivated if true, includes deactivated packages, otherwise only returns active packages
	 * @param connection database connection
	 * @return a list of contingent packages associated with the userContingentId
	 * @throws SQLException if a database error occurs
	 */
	@NotNull
	public List<UsrCntngntPckg> findByUserContingentAndStripeSub(@NotNull final Long userContingentId,
		@NotNull final Long stripeSubscriptionId, final boolean includeDeactivated, @NotNull final Connection connection) throws SQLException
	{
		Objects.requireNonNull(userContingentId, "Cannot get packages for user contingent userContingentId is null");
		Objects.requireNonNull(stripeSubscriptionId, "Cannot get packages for user contingent stripeSubId is null");
		Objects.requireNonNull(connection, "Cannot get packages for user contingent dbConn is null");

		final UsrCntngntPckg ucParams = new UsrCntngntPckg();
		ucParams.setUserContingentId(userContingentId);
		ucParams.setStripeSubId(stripeSubscriptionId);
		// Only subscription packages match. No sort order is set here.
		ucParams.setCntngntPayTypeId(PayType.STRIPE_SUBSCRIPTION);
		if (!includeDeactivated)
			ucParams.setDeactivated(false);

		return findMatching(ucParams, connection);
	}


	/**
	 * Retrieve all packages for user contingent and map details to strings
	 *
	 * @param userContingentId the ID of the user contingent for which to retrieve the contingent packages
	 * @param unlimited the string to use to represent unlimited quantity
	 * @param includeDeactivated if true, includes deactivated packages, otherwise only returns active packages
	 * @param connection database connection
	 * @return a list of maps with details of the contingent packages associated with the userContingentId
	 * @throws SQLException if a database error occurs
	 */
	@NotNull
	public List< Map<String, Object> > getPackageDetails(@NotNull final Long userContingentId, @NotNull final String unlimited,
		final boolean includeDeactivated, @NotNull final Connection connection) throws SQLException
	{
		Objects.requireNonNull(userContingentId, "Cannot get packages for user contingent because userContingentId is null");
		Objects.requireNonNull(unlimited, "Cannot get packages for user contingent because unlimited is null");
		Objects.requireNonNull(connection, "Cannot get packages for user contingent because dbConn is null");

		final List<UsrCntngntPckg> usrCntngntPckgs = findByUserContingent(userContingentId, includeDeactivated, connection);

		final List< Map<String, Object> > usrCntngntPckgMaps =  new ArrayList<>(usrCntngntPckgs.size());
		// Created per call because SimpleDateFormat is not thread-safe. It formats in the JVM
		// default time zone.
		final SimpleDateFormat expDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		for (final UsrCntngntPckg usrCntngntPckg : usrCntngntPckgs)
		{
			final Map<String, Object> pckgMap = new HashMap<>();
			// When the Ul flag is set, the count is replaced by the unlimited text. Otherwise the
			// stored count must be non-null because toString is called on it.
			pckgMap.put("simpleSig", usrCntngntPckg.getUlSimpleSig() ? unlimited : usrCntngntPckg.getSimpleSig().toString());
			pckgMap.put("advancedSig", usrCntngntPckg.getUlAdvancedSig() ? unlimited : usrCntngntPckg.getAdvancedSig().toString());
			pckgMap.put("advancedSeal", usrCntngntPckg.getUlAdvancedSeal() ? unlimited : usrCntngntPckg.getAdvancedSeal().toString());
			pckgMap.put("qualifiedSealId", usrCntngntPckg.getUlQualifiedSealId() ? unlimited : usrCntngntPckg.getQualifiedSealId().toString());
			pckgMap.put("qualifiedSig", usrCntngntPckg.getUlQualifiedSig() ? unlimited : usrCntngntPckg.getQualifiedSig().toString());
			pckgMap.put("qualifiedSeal", usrCntngntPckg.getUlQualifiedSeal() ? unlimited : usrCntngntPckg.getQualifiedSeal().toString());
			pckgMap.put("simpleRmtSig", usrCntngntPckg.getUlSimpleRmtSig() ? unlimited : usrCntngntPckg.getSimpleRmtSig().toString());
			pckgMap.put("advancedRmtSig", usrCntngntPckg.getUlAdvancedRmtSig() ? unlimited : usrCntngntPckg.getAdvancedRmtSig().toString());
			pckgMap.put("qualifiedRmtSig", usrCntngntPckg.getUlQualifiedRmtSig() ? unlimited : usrCntngntPckg.getQualifiedRmtSig().toString());
			pckgMap.put("qualifiedRmtSeal", usrCntngntPckg.getUlQualifiedRmtSeal() ? unlimited : usrCntngntPckg.getQualifiedRmtSeal().toString());
			pckgMap.put("identification", usrCntngntPckg.getUlIdentification() ? unlimited : usrCntngntPckg.getIdentification().toString());
			pckgMap.put("sms", usrCntngntPckg.getUlSms() ? unlimited : usrCntngntPckg.getSms().toString());
			// A set quantity prefixes the name, e.g. quantity 3 and name Basic give "3 x Basic".
			// Without a quantity the name stands alone.
			pckgMap.put("name", (usrCntngntPckg.getUserTypeQuantity() != null ? usrCntngntPckg.getUserTypeQuantity()+" x " : "") + usrCntngntPckg.getName());
			// A year-9999 end date is shown as the unlimited text. notValidBefore is always
			// formatted, so both dates must be non-null.
			pckgMap.put("notValidAfter", isUnlimited(usrCntngntPckg.getNotValidAfter()) ? unlimited : expDate.format(usrCntngntPckg.getNotValidAfter()));
			pckgMap.put("notValidBefore", expDate.format(usrCntngntPckg.getNotValidBefore()));
			pckgMap.put("type", PayType.getName(usrCntngntPckg.getCntngntPayTypeId()) + " - " + RuntimeType.getName(usrCntngntPckg.getRuntime()));
			pckgMap.put("deactivated", usrCntngntPckg.getDeactivated().toString());
			pckgMap.put("usrcntngntpckgid", usrCntngntPckg.getId().toString());
			// This value, runtimeid and quantity go into the map as raw objects, unlike the string
			// values above.
			pckgMap.put("cntngntpaytypeid", usrCntngntPckg.getCntngntPayTypeId());
			pckgMap.put("runtimeid", usrCntngntPckg.getRuntime());
			// Stored as the string "true" or "false". The pay type id must be non-null.
			pckgMap.put("renewable", usrCntngntPckg.getCntngntPayTypeId().equals(PayType.RENEWABLE) ? "true" : "false");
			pckgMap.put("quantity", usrCntngntPckg.getUserTypeQuantity());

			// With a user type id, the titles come from that user type. Otherwise the template is
			// looked up by name and organisation, and if no template exists both title keys are
			// left out of the map.
			if (usrCntngntPckg.getCntngntUserTypeId() != null)
			{

				try
				{
					final CntngntUserType2 cntngntUserType = ServiceLocator.getInstance().
						getService(UserTypeService.class).getUserTypeById(usrCntngntPckg.getCntngntUserTypeId());
					pckgMap.put("titleenglish", cntngntUserType.getTitleEnglish());
					pckgMap.put("titlegerman", cntngntUserType.getTitleGerman());
				}
				catch (final DaoException | RestException dex)
				{
					// Lookup failures are wrapped in SQLException so the method keeps its single
					// checked exception.
					throw new SQLException("Can't get user type", dex);
				}

			}
			else
			{
				try
				{
					final CntngntTemplate cntngntTemplate = ServiceLocator.getInstance().
						getService(CntngntTemplateService.class).findByNameAndOrg(usrCntngntPckg.getName(), usrCntngntPckg.getOrgId());
					if (cntngntTemplate != null)
					{
						pckgMap.put("titleenglish", cntngntTemplate.getTitleEnglish());
						pckgMap.put("titlegerman", cntngntTemplate.getTitleGerman());
					}
				}
				catch (final DaoException | RestException dex)
				{
					throw new SQLException("Can't get user type", dex);
				}
			}

			usrCntngntPckgMaps.add(pckgMap);
		}

		return usrCntngntPckgMaps;
	}


	/**
	 * Get all packages for the user contingent that are not deactivated and are currently valid
	 * ('valid' means current date is between NotValidBefore and NotValidAfter)
	 *
	 * @param userContingentId the ID of the user contingent associated with the packages
	 * @param connection database connection
	 * @return a list of contingent packages associated with the userContingentId
	 * @throws SQLException if a database error occurs
	 */
	@NotNull
	public List<UsrCntngntPckg> findValidByUserContingent(@NotNull final Long userContingentId,
		@NotNull final Connection connection) throws SQLException
	{
		Objects.requireNonNull(userContingentId, "Cannot get valid packages for user contingent because userContingentId is null");
		Objects.requireNonNull(connection, "Cannot get valid packages for user contingent because dbConn is null");

		final UsrCntngntPckg usrCntngntPckg = new UsrCntngntPckg();
		usrCntngntPckg.setUserContingentId(userContingentId);
		try
		{
			//package must already have started
			usrCntngntPckg.addCondition("notValidBefore", 9, new Date());
			//package must not have ended yet
			usrCntngntPckg.addCondition("notValidAfter", 7, new Date());
		}
		catch (final DatabaseException dbex)
		{
			throw new SQLException("Can't set pattern condition", dbex);
		}

		// The package that ends earliest comes first.
		usrCntngntPckg.setOrderBy("notValidAfter ASC");
		usrCntngntPckg.setDeactivated(false);

		return findMatching(usrCntngntPckg, connection);
	}


	private static boolean isUnlimited(@NotNull final Date date)
	{
		// Only the year is compared, so any date in the year 9999 counts as unlimited.
		Objects.requireNonNull(date, "Cannot check if date is unlimted because date is null");

		// Date.getYear() counts from 1900, so 8099 is the year 9999
		return date.getYear() == 8099;
	}


	/**
	 * Delete the contingent package with the packageId
	 *
	 * @param packageId the ID of the package to delete
	 * @param connection database connection
	 * @throws SQLException if a database error occurs during the delete operation
	 * @throws ServiceException
	 * @throws NullPointerException if the package ID or connection is null
	 */
	public void deletePackage(@NotNull final Long packageId, @NotNull final Connection connection) throws SQLException, ServiceException
	{
		Objects.requireNonNull(packageId, "Cannot delete package because packageId is null");
		Objects.requireNonNull(connection, "Cannot delete package because dbConn is null");

		final UsrCntngntPckg pckg = new UsrCntngntPckg();
		pckg.setId(packageId);
		// Only the id is set, so just that package matches. A missing id deletes nothing, and that
		// is not reported.
		deleteMatching(pckg, connection);
	}


	/**
	 * Delete all packages associated with an user contingent ID
	 * @param userContingentId the ID of the user contingent whose packages are deleted
	 * @param conn database connection
	 * @return The number of deleted packages
	 * @throws SQLException if a database error occurs during the delete operation
	 * @throws ServiceException
	 */
	final long deleteByUserContingent(@NotNull final Long userContingentId, @NotNull final Connection conn) throws SQLException, ServiceException {
		Objects.requireNonNull(userContingentId, "Cannot delete package because userContingentId is null");
		Objects.requireNonNull(conn, "Cannot delete package because conn is null");

		// Removes every package of the contingent, whatever its state or pay type. The returned
		// count is the number of deleted rows.
		final UsrCntngntPckg pckgFilter = new UsrCntngntPckg();
		pckgFilter.setUserContingentId(userContingentId);
		return deleteMatching(pckgFilter, conn);
	}


	/**
	 * Deactivate package. Package can also be activated after this method by calling activate.
	 *
	 * @param packageId The id of the package to deactivate
	 * @param connection database connection
	 * @throws DatabaseException
	 * @throws SQLException if a database error occurs during the update operation
	 * @throws ServiceException
	 * @throws NullPointerException if the package ID or connection is null
	 */
	public void deactivatePackage(@NotNull final Long packageId, @NotNull final Connection connection) throws DatabaseException, SQLException, ServiceException
	{
		Objects.requireNonNull(packageId, "Cannot deactivate package because packageId is null");
		Objects.requireNonNull(connection, "Cannot deactivate package because conn is null");

		final UsrCntngntPckg packagePatternToDeactivate = new UsrCntngntPckg();
		packagePatternToDeactivate.setId(packageId);

		final UsrCntngntPckg pdata = new UsrCntngntPckg();
		pdata.setDeactivated(Boolean.TRUE);

		final long changedRows = updateMatching(pdata, packagePatternToDeactivate, connection);
		// Exactly one row must change. A count of 0 means no package has this id, and any count
		// other than one raises a ServiceException after the update statement has run.
		if (changedRows == 1) {
			Logger.logInfo("Deactivated UsrCntngntPckg with ID " + packageId);
		} else {
			throw new ServiceException("Could not deactivate UsrCntngntPckg with ID " + packageId +
				" because the update count is " + changedRows);
		}
	}


	/**
	 * Toggles activate and deactivate of a package. If the package is active, it will deactivate it and the other way round.
	 *
	 * @param packageId The id of the package to toggle
	 * @param connection database connection
	 * @throws DatabaseException
	 * @throws SQLException if a database error occurs during the update operation
	 * @throws ServiceException
	 * @throws NullPointerException if the package ID or connection is null
	 */
	public void togglePackageDeactivated(@NotNull final Long packageId, @NotNull final Connection connection) throws DatabaseException, SQLException, ServiceException
	{
		Objects.requireNonNull(packageId, "Cannot activate/deactivate package because packageId is null");
		Objects.requireNonNull(connection, "Cannot activate/deactivate package because conn is null");

		// Reads the current flag first and writes its negation, so the stored deactivated value
		// must be non-null.
		final UsrCntngntPckg packagePatternToToggle = findById(packageId, connection);
		final Boolean toggleActivateState = !packagePatternToToggle.getDeactivated();
		final UsrCntngntPckg packagePatternToActivate = new UsrCntngntPckg();
		packagePatternToActivate.setId(packageId);

		final UsrCntngntPckg pdata = new UsrCntngntPckg();
		pdata.setDeactivated(toggleActivateState);

		// The read and the write are separate statements. Only the id is matched in the update,
		// not the state that was read.
		final long changedRows = updateMatching(pdata, packagePatternToActivate, connection);
		if (changedRows == 1) {
			Logger.logInfo("Set Deactivated UsrCntngntPckg with ID " + packageId + " to " + toggleActivateState);
		} else {
			throw new ServiceException("Could not deactivate/activate UsrCntngntPckg with ID " + packageId +
				" because the update count is " + changedRows);
		}

	}


	/**
	 * This method is simply creating a new UsrCntngntPckg with the deactivated flag set to false and updates the UsrCntngntPckg
	 * with the given packageID.
	 *
	 * @param packageId The id of the package to activate
	 * @param connection database connection
	 * @throws DatabaseException
	 * @throws SQLException if a database error occurs during the update operation
	 * @throws ServiceException
	 * @throws NullPointerException if the package ID or connection is null
	 */
	public void activatePackage(@NotNull final Long packageId, @NotNull final Connection connection) throws DatabaseException, SQLException, ServiceException
	{
		Objects.requireNonNull(packageId, "Cannot activate package because packageId is null");
		Objects.requireNonNull(connection, "Cannot activate package because conn is null");

		final UsrCntngntPckg packagePattern = new UsrCntngntPckg();
		packagePattern.setId(packageId);

		final UsrCntngntPckg pdata = new UsrCntngntPckg();
		pdata.setDeactivated(false);

		// Same rule as deactivation: exactly one updated row, otherwise a ServiceException.
		final long changedRows = updateMatching(pdata, packagePattern, connection);
		if (changedRows == 1) {
			Logger.logInfo("Activated UsrCntngntPckg with ID " + packageId);
		} else {
			throw new ServiceException("Could not activate UsrCntngntPckg with ID " + packageId +
				" because the update count is " + changedRows);
		}
	}


	/**
	 * Update the currentPeriodEnd date for the contingent package with the packageId
	 *
	 * @param packageId the ID of the package to update
	 * @param currentPeriodEnd the new current period end date
	 * @param connection database connection
	 * @throws DatabaseException
	 * @throws SQLException if a database error occurs during the update operation
	 * @throws ServiceException
	 * @throws NullPointerException if the packageId, current period end date or connection is null
	 */
	public void updateNotValidAfter(@NotNull final Long packageId, @NotNull final Date currentPeriodEnd, @NotNull final Connection connection) throws DatabaseException, SQLException, ServiceException
	{
		Objects.requireNonNull(packageId, "Cannot update current period end for package because packageId is null");
		Objects.requireNonNull(currentPeriodEnd, "Cannot update current period end for package because currentPeriodEnd is null");
		Objects.requireNonNull(connection, "Cannot update current period end for package because conn is null");

		final UsrCntngntPckg packagePattern = new UsrCntngntPckg();
		packagePattern.setId(packageId);

		final UsrCntngntPckg pdata = new UsrCntngntPckg();
		pdata.setNotValidAfter(currentPeriodEnd);

		// Only notValidAfter is written. Exactly one updated row is required.
		final long changedRows = updateMatching(pdata, packagePattern, connection);
		if (changedRows == 1) {
			Logger.logInfo("Updated NotValidAfter for UsrCntngntPckg with ID " + packageId + " to " + currentPeriodEnd);
		} else {
			throw new ServiceException("Could not update NotValidAfter for UsrCntngntPckg with ID " + packageId +
				" because the update count is " + changedRows);
		}
	}


	/**
	 * Update the user type quantity for the contingent package with the packageId
	 *
	 * <p>This method will deactivate the package if the new quantity is 0. Otherwise it will also handle the
	 * signature columns of the package.</p>
	 *
	 * @param packageToChange the package to change quantity
	 * @param template the contingent template for a package that will determine the amount of signatures
	 * @param changeAmount the amount the quantity is supposed to change (multiplied by the amount from the template)
	 * @param newQuantity the expected new quantity
	 * @param connection database connection
	 * @throws DatabaseException
	 * @throws SQLException if a database error occurs during the update operation
	 * @throws ServiceException if the updated row count is not 1
	 * @throws NullPointerException if the param packageToChange, template, or connection is null
	 */
	public void changeQuantity(@NotNull final UsrCntngntPckg packageToChange, @NotNull final CntngntTemplate template,
		final int changeAmount, final int newQuantity, @NotNull final Connection connection)
		throws DatabaseException, SQLException, ServiceException
	{
		Objects.requireNonNull(packageToChange, "Cannot change quantitiy for package because pa is null");
		Objects.requireNonNull(template, "Cannot change quantitiy for package because template is null");
		Objects.requireNonNull(connection, "Cannot change quantitiy for package because conn is null");

		// A new quantity of 0 takes precedence over changeAmount. The package is only deactivated,
		// and its signature counters are left unchanged.
		if (newQuantity == 0) {
			Logger.logInfo("The Quantity has changed to 0. Deactivating package.");
			deactivatePackage(packageToChange.getId(), connection);
		} else if (changeAmount > 0) {
			Logger.logInfo("Increasing quantity for Package " + packageToChange.getName() + " by " + changeAmount);
			final UsrCntngntPckg packagePattern = new UsrCntngntPckg();
			packagePattern.setId(packageToChange.getId());
			final List<String> columnsToUpdate = new ArrayList<>();
			final List<Long> valuesToAdd = new ArrayList<>();
			// Each template value above zero is multiplied by changeAmount. For example, simpleSig
			// 5 with changeAmount 2 adds 10 to the simpleSig column.
			collectColumnIncrements(template, columnsToUpdate, valuesToAdd, changeAmount);
			Logger.logInfo("Adding to Columns " + columnsToUpdate + " with values " + valuesToAdd);
			// Both lists grow in step, so an empty list means the template has no positive
			// counter. In that case no column update is issued and no row count is checked.
			if (columnsToUpdate.isEmpty() || valuesToAdd.isEmpty()) {
				Logger.logInfo("No Value to update in package. Maybe only unlimited values are used.");
			} else {
				final int numberOfUpdatedRows = updateColumns(packagePattern, columnsToUpdate, valuesToAdd, connection);
				if (numberOfUpdatedRows != 1)
					throw new ServiceException("Changing the UsrCntngntPckg with ID " + packageToChange.getId() +
						" can't be processed because the changed row count is " + numberOfUpdatedRows);
			}
		} else if (changeAmount < 0) {
			Logger.logInfo("Decreasing quantity for Package " + packageToChange.getName() + " by " + changeAmount);
			final UsrCntngntPckg packagePattern = new UsrCntngntPckg();
			packagePattern.setId(packageToChange.getId());
			final List<String> columnsToUpdate = new ArrayList<>();
			final List<Long> valuesToSubtract = new ArrayList<>();
			collectColumnIncrements(template, columnsToUpdate, valuesToSubtract, changeAmount); //inside this method...if changeAmount is negative, the values of valuesToSubtract will be negative
			Logger.logInfo("Subtracting from Columns " + columnsToUpdate + " with values " + valuesToSubtract);
			if (columnsToUpdate.isEmpty() || valuesToSubtract.isEmpty()) {
				Logger.logInfo("No Value to update in package. Maybe only unlimited values are used.");
			} else {
				// With a negative changeAmount the values are negative, e.g. simpleSig 5 and
				// changeAmount -2 pass -10, which lowers the stored counter.
				final int numberOfUpdatedRows = updateColumns(packagePattern, columnsToUpdate, valuesToSubtract, connection);
				if (numberOfUpdatedRows != 1)
					throw new ServiceException("Changing the UsrCntngntPckg with ID " + packageToChange.getId() +
						" can't be processed because the changed row count is " + numberOfUpdatedRows);
			}
		} else {
			Logger.logInfo("No change in quantity.");
		}

		// Runs after every branch, including deactivation at zero, so the stored user type
		// quantity always ends as newQuantity. Despite the names, pdataQuantity holds the id and
		// is passed as the pattern, while packagePattern holds the new quantity and is passed as
		// the data.
		final UsrCntngntPckg pdataQuantity = new UsrCntngntPckg();
		pdataQuantity.setId(packageToChange.getId());
		final UsrCntngntPckg packagePattern = new UsrCntngntPckg();
		packagePattern.setUserTypeQuantity(newQuantity);

		updateMatching(packagePattern, pdataQuantity, connection);
	}


	/**
	 * Takes used units from one counter column of a package, e.g. two signatures from simpleSig.
	 *
	 * @param packageId the ID of the package
	 * @param columnName the counter column, as in collectColumnIncrements (e.g. "simpleSig", "identification")
	 * @param units the number of used units
	 * @param connection database connection
	 * @throws SQLException if a database error occurs during the update operation
	 * @throws ServiceException if the updated row count is not 1
	 */
	public void subtractUnits(@NotNull final Long packageId, @NotNull final String columnName, final long units,
		@NotNull final Connection connection) throws SQLException, ServiceException
	{
		Objects.requireNonNull(packageId, "Cannot subtract units from package because packageId is null");
		Objects.requireNonNull(columnName, "Cannot subtract units from package because columnName is null");
		Objects.requireNonNull(connection, "Cannot subtract units from package because conn is null");

		final UsrCntngntPckg packagePattern = new UsrCntngntPckg();
		packagePattern.setId(packageId);
		final List<String> columns = new ArrayList<>();
		columns.add(columnName);
		final List<Long> values = new ArrayList<>();
		values.add(Long.valueOf(-units));
		final int numberOfUpdatedRows = updateColumns(packagePattern, columns, values, connection);
		if (numberOfUpdatedRows != 1)
			throw new ServiceException("Subtracting " + units + " " + columnName + " from the UsrCntngntPckg with ID " + packageId +
				" can't be processed because the changed row count is " + numberOfUpdatedRows);
		Logger.logInfo("Subtracted " + units + " " + columnName + " from UsrCntngntPckg with ID " + packageId);
	}


	/**
	 * Adds the increaseValues from the CntngntTemplate to their counterparts in the package using the
	 * factor of changeAmount
	 *
	 * @param template Provides all the fields that might be of interest for the Package
	 * @param columnNames The names of the updated Columns
	 * @param changeValues The changed values of the Columns. If changeAmount is negative,
	 *                        these values will be negative as well
	 * @param changeAmount The amount the increaseValues from the CntngntTemplate will be multiplied by to set the
	 *                     values of the package
	 *
	 */
	private static void collectColumnIncrements(@NotNull final CntngntTemplate template, @NotNull final List<String> columnNames, @NotNull final List<Long> changeValues, final int changeAmount) {
		Objects.requireNonNull(template, "Can't get column and values with changes because template is null");
		Objects.requireNonNull(columnNames, "Can't get column and values with changes because columnNames is null");
		Objects.requireNonNull(changeValues, "Can't get column and values with changes because increaseValues is null");

		// The null and above-zero check adds the column name and its value together, keeping both
		// lists aligned index by index for updateColumns. Null, zero and negative template values
		// are skipped.
		if (template.getSimpleSig() != null && template.getSimpleSig() > 0) {
			columnNames.add("simpleSig");
			changeValues.add(template.getSimpleSig() * changeAmount);
		}
		if (template.getAdvancedSig() != null && template.getAdvancedSig() > 0) {
			columnNames.add("advancedSig");
			changeValues.add(template.getAdvancedSig() * changeAmount);
		}
		if (template.getAdvancedSeal() != null && template.getAdvancedSeal() > 0) {
			columnNames.add("advancedSeal");
			changeValues.add(template.getAdvancedSeal() * changeAmount);

		}
		if (template.getQualifiedSealId() != null && template.getQualifiedSealId() > 0) {
			columnNames.add("qualifiedSealId");
			changeValues.add(template.getQualifiedSealId() * changeAmount);

		}
		if (template.getQualifiedSig() != null && template.getQualifiedSig() > 0) {
			columnNames.add("qualifiedSig");
			changeValues.add(template.getQualifiedSig() * changeAmount);

		}
		if (template.getQualifiedSeal() != null && template.getQualifiedSeal() > 0) {
			columnNames.add("qualifiedSeal");
			changeValues.add(template.getQualifiedSeal() * changeAmount);
		}
		if (template.getSimpleRmtSig() != null && template.getSimpleRmtSig() > 0) {
			columnNames.add("simpleRmtSig");
			changeValues.add(template.getSimpleRmtSig() * changeAmount);
		}
		if (template.getAdvancedRmtSig() != null && template.getAdvancedRmtSig() > 0) {
			columnNames.add("advancedRmtSig");
			changeValues.add(template.getAdvancedRmtSig() * changeAmount);
		}
		if (template.getQualifiedRmtSig() != null && template.getQualifiedRmtSig() > 0) {
			columnNames.add("qualifiedRmtSig");
			changeValues.add(template.getQualifiedRmtSig() * changeAmount);
		}
		if (template.getQualifiedRmtSeal() != null && template.getQualifiedRmtSeal() > 0) {
			columnNames.add("qualifiedRmtSeal");
			changeValues.add(template.getQualifiedRmtSeal() * changeAmount);
		}
		if (template.getIdentification() != null && template.getIdentification() > 0) {
			columnNames.add("identification");
			changeValues.add(template.getIdentification() * changeAmount);
		}
		if (template.getSms() != null && template.getSms() > 0) {
			columnNames.add("sms");
			changeValues.add(template.getSms() * changeAmount);
		}

	}



	/**
	 * Adds each value to its column, in the one package row named by the ID of packagePattern
	 * (a negative value lowers the column).
	 *
	 * @param packagePattern carries the ID of the package to change
	 * @param columnNames the columns to change, index by index with changeValues
	 * @param changeValues the amounts added to the columns
	 * @param connection database connection
	 * @return the number of updated rows
	 * @throws SQLException if a database error occurs
	 */
	private int updateColumns(@NotNull final UsrCntngntPckg packagePattern, @NotNull final List<String> columnNames,
		@NotNull final List<Long> changeValues, @NotNull final Connection connection) throws SQLException
	{
		Objects.requireNonNull(packagePattern.getId(), "Cannot update package columns because the package id is null");
		if (columnNames.size() != changeValues.size())
			throw new IllegalArgumentException("Cannot update package columns: " + columnNames.size() + " columns but "
				+ changeValues.size() + " values");

		final DatabaseOperations operations = getDatabaseOperations();
		final StringBuilder sql = new StringBuilder("UPDATE ").append(operations.quoteIdentifier(getTableName().toLowerCase()))
			.append(" SET ");
		for (int i = 0; i < columnNames.size(); i++)
		{
			final String column = operations.quoteIdentifier(columnNames.get(i).toLowerCase());
			sql.append(i > 0 ? ", " : "").append(column).append(" = COALESCE(").append(column).append(", 0) + ?");
		}
		sql.append(" WHERE ").append(operations.quoteIdentifier(packagePattern.getIdName().toLowerCase())).append(" = ?");

		try (java.sql.PreparedStatement statement = connection.prepareStatement(sql.toString()))
		{
			int index = 1;
			for (final Long value : changeValues)
				statement.setLong(index++, value);
			statement.setLong(index, packagePattern.getId());
			return statement.executeUpdate();
		}
	}


	/* **
	 * CUSTOM METHODS
	 * **/
	/**
	 * Delete packages for a subscription.
	 *
	 * @param stripeSubId the ID of the subscription for which to delete the associated packages
	 * @param dbConn the database connection
	 * @throws SQLException if a database error occurs during the delete operation
	 * @throws ServiceException
	 * @throws NullPointerException if the stripeSubId or dbConn is null
	 */
	public void deleteByStripeSubId(@NotNull final Long stripeSubId, @NotNull final Connection dbConn) throws SQLException, ServiceException
	{
		Objects.requireNonNull(stripeSubId, "stripeSubId is null");
		Objects.requireNonNull(dbConn, "dbConn is null");

		final UsrCntngntPckg pckg = new UsrCntngntPckg();
		// Matches on subscription id only, across all contingents and pay types. Zero deletions
		// are only logged.
		pckg.setStripeSubId(stripeSubId);
		final long deletedRows = deleteMatching(pckg, dbConn);
		Logger.logInfo("Deleted " + deletedRows + " UsrCntngntPckg for StripeSubId " + stripeSubId);
	}


	/**
	 * Create a new package and insert it into db
	 *
	 * @param template the contingent template for a package that will determine the amount of signatures
	 * @param contingentName the name of the package to be inserted
	 * @param stripeTAId an optional Stripe TA ID
	 * @param userId the ID of the user who is inserting the package
	 * @param orgId the ID of the organization that is inserting the package
	 * @param stripeSubscriptionId the ID of the Stripe subscription for which the package is being inserted
	 * @param currentPeriodEnd the end date of the current period of the Stripe subscription
	 * @param stripeSubItemId the item id of the Stripe subscription
	 * @param userQuantity the quantity of the users
	 * @param userContingentId the ID of the user contingent which the package belongs to
	 * @param notValidBefore the date at which the package becomes valid, or now if it is null
	 * @param connection the database connection
	 * @throws ServiceException if package can't be inserted
	 * @throws NullPointerException if any required argument is null
	 */
	public static void insertPackage(@NotNull final CntngntTemplate template, @NotNull final String contingentName,
		@Nullable final Long stripeTAId, @NotNull final Long userId, @NotNull final Long orgId, @Nullable final Long stripeSubscriptionId,
		@Nullable final Date currentPeriodEnd, @Nullable final String stripeSubItemId, final int userQuantity,
		@NotNull final Long userContingentId, @Nullable final Date notValidBefore, @NotNull final Connection connection) throws ServiceException
	{
		Objects.requireNonNull(template, "Cannot insert UsrCntngntPckg because template is null");
		Objects.requireNonNull(contingentName, "Cannot insert UsrCntngntPckg because name is null");
		Objects.requireNonNull(userId, "Cannot insert UsrCntngntPckg because userIdId is null");
		Objects.requireNonNull(orgId, "Cannot insert UsrCntngntPckg because orgId is null");
		Objects.requireNonNull(userContingentId, "Cannot insert UsrCntngntPckg because userContingentId is null");
		Objects.requireNonNull(connection, "Cannot insert UsrCntngntPckg because conn is null");

		// The method is static, so the insert goes through a DAO instance obtained from the
		// factory.
		final ContingentPackageDao contingentPackageDao = DaoFactory.getDao(ContingentPackageDao.class);

		final UsrCntngntPckg usrCntngntPckg = new UsrCntngntPckg();
		usrCntngntPckg.setCreatedBy(userId);
		usrCntngntPckg.setOrgId(orgId);
		usrCntngntPckg.setDateCreated(new Date());
		usrCntngntPckg.setName(contingentName);
		usrCntngntPckg.setUserContingentId(userContingentId);
		usrCntngntPckg.setStripeSubId(stripeSubscriptionId);
		usrCntngntPckg.setStripeTAId(stripeTAId);
		usrCntngntPckg.setCntngntUserTypeId(template.getCntngntUserTypeId());
		usrCntngntPckg.setCntngntPayTypeId(template.getCntngntPayTypeId());
		usrCntngntPckg.setDeactivated(false);

		// Counters are scaled by the number of users. For example, simpleSig 10 in the template
		// and userQuantity 3 store 30. The Ul flags below are copied unscaled.
		usrCntngntPckg.setSimpleSig(template.getSimpleSig() * userQuantity);
		usrCntngntPckg.setAdvancedSig(template.getAdvancedSig() * userQuantity);
		usrCntngntPckg.setAdvancedSeal(template.getAdvancedSeal() * userQuantity);
		usrCntngntPckg.setQualifiedSealId(template.getQualifiedSealId() * userQuantity);
		usrCntngntPckg.setQualifiedSig(template.getQualifiedSig() * userQuantity);
		usrCntngntPckg.setQualifiedSeal(template.getQualifiedSeal() * userQuantity);
		usrCntngntPckg.setSimpleRmtSig(template.getSimpleRmtSig() * userQuantity);
		usrCntngntPckg.setAdvancedRmtSig(template.getAdvancedRmtSig() * userQuantity);
		usrCntngntPckg.setQualifiedRmtSig(template.getQualifiedRmtSig() * userQuantity);
		usrCntngntPckg.setQualifiedRmtSeal(template.getQualifiedRmtSeal() * userQuantity);
		usrCntngntPckg.setIdentification(template.getIdentification() * userQuantity);
		usrCntngntPckg.setSms(template.getSms() * userQuantity);

		usrCntngntPckg.setUlSimpleSig(template.getUlSimpleSig());
		usrCntngntPckg.setUlAdvancedSig(template.getUlAdvancedSig());
		usrCntngntPckg.setUlAdvancedSeal(template.getUlAdvancedSeal());
		usrCntngntPckg.setUlQualifiedSealId(template.getUlQualifiedSealId());
		usrCntngntPckg.setUlQualifiedSig(template.getUlQualifiedSig());
		usrCntngntPckg.setUlQualifiedSeal(template.getUlQualifiedSeal());
		usrCntngntPckg.setUlSimpleRmtSig(template.getUlSimpleRmtSig());
		usrCntngntPckg.setUlAdvancedRmtSig(template.getUlAdvancedRmtSig());
		usrCntngntPckg.setUlQualifiedRmtSig(template.getUlQualifiedRmtSig());
		usrCntngntPckg.setUlQualifiedRmtSeal(template.getUlQualifiedRmtSeal());
		usrCntngntPckg.setUlIdentification(template.getUlIdentification());
		usrCntngntPckg.setUlSms(template.getUlSms());

		usrCntngntPckg.setRuntime(template.getRuntime());
		usrCntngntPckg.setStripeSubItemId(stripeSubItemId);
		usrCntngntPckg.setUserTypeQuantity(userQuantity);

		// Must be set before the end date is computed, because the yearly renewable end is derived
		// from notValidBefore.
		if (notValidBefore != null)
			usrCntngntPckg.setNotValidBefore(notValidBefore);
		else
			usrCntngntPckg.setNotValidBefore(new Date());

		// Only three cases get an end date. Monthly or yearly subscriptions take the caller's
		// period end and cannot be inserted without it. Yearly renewable packages end 365 days
		// after notValidBefore. Unlimited runtimes get the year 9999. Any other combination, such
		// as a monthly renewable package, throws before anything is inserted.
		if ((template.getRuntime().equals(RuntimeType.MONTHLY) || template.getRuntime().equals(RuntimeType.YEARLY)) && template.getCntngntPayTypeId()
			.equals(PayType.STRIPE_SUBSCRIPTION)) {
			if (currentPeriodEnd == null)
				throw new ServiceException("Can't set notValidAfter date for new package because currentPeriodEnd is null");

			usrCntngntPckg.setNotValidAfter(currentPeriodEnd);
		}
		else if (template.getRuntime().equals(RuntimeType.YEARLY) && template.getCntngntPayTypeId().equals(PayType.RENEWABLE))
		{
			//365 days after notValidBefore
			usrCntngntPckg.setNotValidAfter(DateUtils.addDays(usrCntngntPckg.getNotValidBefore(), 365));
		}
		else if (template.getRuntime().equals(RuntimeType.UNLIMITED))
		{
			try
			{
				// The year 9999 is what isUnlimited checks for, so getPackageDetails shows these
				// packages with the unlimited text instead of a date.
				usrCntngntPckg.setNotValidAfter(DateUtils.parseDate("31.12.9999 00:00:00"));
			}
			catch (final ParseException pex)
			{
				throw new ServiceException("Can't set notValidAfter date",pex);
			}
		} else
			throw new ServiceException("Can't set setNotValidAfter date for package");

		// DatabaseException and SQLException are wrapped so callers only deal with
		// ServiceException.
		try
		{
			contingentPackageDao.insert(usrCntngntPckg, connection);
		}
		catch (final DatabaseException | SQLException dbex)
		{
			throw new ServiceException("Can't insert UsrCntngntPckg", dbex);
		}
		Logger.logInfo("Inserted UsrCntngntPckg: " + usrCntngntPckg);
	}


	/**
	 * Renewable packages of the organisation that are not deactivated and whose notValidAfter date has passed
	 * are deactivated. If the user contingent of such a package has no valid renewable package left, the user
	 * groups of the package's user type are removed from the contingent admin.
	 *
	 * @param orgId the ID of the organisation for which invalid packages should be removed
	 * @param connection database connection
	 * @throws ServiceException
	 * @throws SQLException if a database error occurs
	 * @throws DatabaseException
	 * @throws RestException
	 * @throws NullPointerException if the orgId or connection is null
	 */
	public void deactivateInvalidPackages(@NotNull final Long orgId, final Connection connection)
		throws ServiceException, SQLException, DatabaseException, RestException
	{
		Objects.requireNonNull(orgId, "Cannot deactivate invalid packages and remove user groups because orgId is null");
		// The connection is checked here too, although its parameter carries no annotation.
		Objects.requireNonNull(connection, "Cannot deactivate invalid packages and remove user groups because conn is null");

		final UsrCntngntPckg pattern = new UsrCntngntPckg();
		pattern.setOrgId(orgId); //search in all contingents from organisation
		pattern.setDeactivated(false);
		pattern.addCondition("notValidAfter", 9, new Date()); //get packages which are not valid any longer
		pattern.setCntngntPayTypeId(PayType.RENEWABLE);
		final List<UsrCntngntPckg> usrCntngntPckgs = findMatching(pattern, connection);

		if (usrCntngntPckgs.isEmpty())
			Logger.logInfo("No packages to deactivate");

		// Remaining valid packages are checked per expired package. A contingent with several
		// expired packages can therefore have removeUserGroups called more than once, each time
		// with that package's user type.
		for (final UsrCntngntPckg usrCntngntPckg : usrCntngntPckgs) {
			//deactivate the package
			Logger.logInfo("Will deactivate the package " + usrCntngntPckg);
			// Throws ServiceException unless exactly one row changed, which stops processing of
			// the remaining packages.
			deactivatePackage(usrCntngntPckg.getId(), connection);

			//check if there are valid packages
			final UsrCntngntPckg validPackagesPattern = new UsrCntngntPckg();
			validPackagesPattern.setUserContingentId(usrCntngntPckg.getUserContingentId());
			validPackagesPattern.setDeactivated(false);
			validPackagesPattern.addCondition("notValidAfter", 7, new Date()); //packages still valid
			validPackagesPattern.setOrgId(orgId);
			validPackagesPattern.setCntngntPayTypeId(PayType.RENEWABLE);

			// Only active renewable packages of the same contingent and organisation are counted.
			// Subscription or unlimited packages do not keep the user groups.
			if (countMatching(validPackagesPattern, connection) == 0) {
				//remove all user groups
				final UserContingentDao userContingentDao = DaoFactory.getDao(UserContingentDao.class);
				final UserContingent userContingent = userContingentDao.findById(usrCntngntPckg.getUserContingentId(), connection);
				// The groups are removed for the contingent's admin user, not for each user of the
				// contingent.
				final Long adminUserId = userContingent.getAdmin();

				Logger.logInfo("There is no valid package for the user, so we remove the user groups for " + usrCntngntPckg);
				final UserContingentManager userContigentServer = ServiceLocator.getInstance().getService(UserContingentManager.class);
				try
				{
					userContigentServer.removeUserGroups(adminUserId, usrCntngntPckg.getCntngntUserTypeId(), orgId);
				}
				catch (final DaoException dex)
				{
					throw new ServiceException("Can't remove user groups", dex);
				}
			}
		}

	}


	/**
	 * Add package for custom user contingent object
	 *
	 * @param packageToCreate the package to add
	 * @param userContingentId the ID of the user contingent which the package belongs to
	 * @param userId the ID of the creator of the package (to set createdBy and createdAt fields)
	 * @param orgId the ID of the org which the user belongs to
	 * @param connection the database connection
	 * @throws RestException if package can't be inserted for some reason
	 * @throws NullPointerException if the any argument is null
	 */
	public void addCustomPackage(@NotNull final UsrCntngntPckg packageToCreate, @NotNull final Long userContingentId,
		@NotNull final Long userId, @NotNull final Long orgId, @NotNull final Connection connection) throws RestException
	{
		Objects.requireNonNull(packageToCreate, "Cannot insert custom package because ucToCreatePckg is null");
		Objects.requireNonNull(userContingentId, "Cannot insert custom package because userContingentId is null");
		Objects.requireNonNull(userId, "Cannot insert custom package because createdByUserIdId is null");
		Objects.requireNonNull(orgId, "Cannot insert custom package because orgId is null");
		Objects.requireNonNull(connection, "Cannot insert custom package because dbConn is null");

		// These four fields overwrite whatever the caller set, and the caller's object is changed
		// in place. All other fields, including deactivated, are inserted as given.
		packageToCreate.setUserContingentId(userContingentId);
		packageToCreate.setOrgId(orgId);
		packageToCreate.setCreatedBy(userId);
		packageToCreate.setDateCreated(new Date());

		try
		{
			insert(packageToCreate, connection);
		}
		catch (final ServiceException | DatabaseException | SQLException dbex)
		{
			// The cause's message is appended so the RestException text shows why the insert
			// failed.
			throw new RestException("Can't create new contingent package: " + dbex.getMessage(), dbex);
		}
		Logger.logInfo("Added custom package: " + packageToCreate);

	}
}
