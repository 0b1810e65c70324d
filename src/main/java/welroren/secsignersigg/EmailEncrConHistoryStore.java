package welroren.secsignersigg;

import welroren.secsignerext.ServiceException;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.EmailEncrCon;

/**
 * 
 * Service interface to store EmailEncrCon-related history objects.
 * 
 */
public interface EmailEncrConHistoryStore {

	/**
	 * Saves the given {@code emailEncrCon} instance in the history.
	 * @param emailEncrCon
	 * @throws HistoryException 
	 */
	void save(@NotNull EmailEncrCon emailEncrCon) throws HistoryException;

	/**
	 * Saves a list of EmailEncrCon objects in History.
	 * @param list
	 * @throws HistoryException
	 */
	void saveAll(List<EmailEncrCon> list) throws HistoryException;

	/**
	 * Deletes all EmailEncrConHist objects for the given orgId.
	 * 
	 * @param orgId
	 * @return the number of deleted objects, may return 0 if no such objects
	 *         existed.
	 * @throws ServiceException
	 */
	long deleteByOrgId(@NotNull Long orgId) throws ServiceException;

}
