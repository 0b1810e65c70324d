package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.EmailSignCon;

/**
 * History of EmailSignCon records, written with the old state before a condition is changed or
 * deleted. deleteByOrgId removes only history rows and leaves active conditions alone.
 */
public interface EmailSignConHistoryStore
{

	/**
	 * Converts the given {@link EmailSignCon} into an
	 * {@link welroren.secpki.bo.EmailSignConHist} record and saves this
	 * record to the database.
	 * 
	 * @param emailSignCon
	 *          The EmailSignCon to be stored in the history table
	 * @throws DaoException
	 *           If writing to the database fails
	 */
	public void save(@NotNull EmailSignCon emailSignCon) throws DaoException;

	/**
	 * Converts the given {@link EmailSignCon} records into
	 * {@link welroren.secpki.bo.EmailSignConHist} records and saves these
	 * records to the database.
	 * 
	 * @param emailSignCons
	 *          The EmailSignCons to be stored in the history table. Can be null,
	 *          in which case this method does nothing.
	 * @throws DaoException
	 *           If writing to the database fails
	 */
	public void saveAll(final List<EmailSignCon> emailSignCons) throws DaoException;

	/**
	 * Deletes all records from the
	 * {@link welroren.secpki.bo.EmailSignConHist} table which match the given
	 * orgId.
	 * 
	 * @param orgId
	 *          Organization id to filter by
	 * @return The number of deleted records
	 * @throws ServiceException
	 *           If the deletion fails due to an unspecified reason
	 */
	public long deleteByOrgId(@NotNull final Long orgId) throws ServiceException;

}
