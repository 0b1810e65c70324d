package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.EmailEncrCon;

/**
 * History of EmailEncrCon records. EmailEncrConServiceImpl writes the old state here before a
 * condition is changed or deleted. deleteByOrgId removes only history rows and leaves active
 * conditions alone.
 */
public interface EmailEncrConHistoryStore
{

	/**
	 * Converts the given {@link EmailEncrCon} into an
	 * {@link welroren.secpki.bo.EmailEncrConHist} record and saves this
	 * record to the database.
	 * 
	 * @param emailEncrCon
	 *          The EmailEncrCon to be stored in the history table
	 * @throws DaoException
	 *           If writing to the database fails
	 */
	public void save(@NotNull EmailEncrCon emailEncrCon) throws DaoException;

	/**
	 * Converts the given {@link EmailEncrCon} records into
	 * {@link welroren.secpki.bo.EmailEncrConHist} records and saves these
	 * records to the database.
	 * 
	 * @param emailEncrCons
	 *          The EmailEncrCons to be stored in the history table. Can be null,
	 *          in which case this method does nothing.
	 * @throws DaoException
	 *           If writing to the database fails
	 */
	public void saveAll(final List<EmailEncrCon> emailEncrCons) throws DaoException;

	/**
	 * Deletes all records from the
	 * {@link welroren.secpki.bo.EmailEncrConHist} table which match the given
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
