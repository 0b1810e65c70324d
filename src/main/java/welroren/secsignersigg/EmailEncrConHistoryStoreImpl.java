package welroren.secsignersigg;

import welroren.secsignerext.ServiceException;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.EmailEncrCon;
import welroren.secpki.bo.EmailEncrConHist;
import welroren.secsignerext.ApplicationType;
import welroren.secsignerext.ServiceComponent;
import welroren.secsignerext.ServiceScope;
import welroren.secsignerext.Injected;

/**
 * 
 * Implementation of the {@link EmailEncrConHistoryStore} service interface.
 * 
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class EmailEncrConHistoryStoreImpl implements EmailEncrConHistoryStore {

	@Injected
	private EmailEncrConHistoryDao historyDao;

	/**
	 * Converts the given {@linkplain EmailEncrCon} instance into an
	 * {@linkplain EmailEncrConHist} instance.
	 * 
	 * @param emailEncrCon the instance to convert
	 * @return the history instance
	 */
	public EmailEncrConHist toHistory(@NotNull EmailEncrCon emailEncrCon) {
		// Only the ID, the org, the signer cert group and the two matching types are copied into
		// the history object.
		Objects.requireNonNull(emailEncrCon);
		EmailEncrConHist hist = new EmailEncrConHist();
		hist.setEmailEncrConId(emailEncrCon.getId());
		hist.setOrgId(emailEncrCon.getOrgId());
		hist.setSignerCertGroupId(emailEncrCon.getSignerCertGroupId());
		hist.setSignerCertMatchingType(emailEncrCon.getSignerCertMatchingType());
		hist.setEncryptorCertMatchingType(emailEncrCon.getEncryptorCertMatchingType());
		return hist;
	}

	/**
	 * Saves the given {@code emailEncrCon} instance in the history.
	 * 
	 * @param emailEncrCon
	 *            Instance to be copied into the history.
	 * @throws HistoryException
	 */
	@Override
	public void save(@NotNull EmailEncrCon emailEncrCon) throws HistoryException {
		Objects.requireNonNull(emailEncrCon,
				"saveInHistory: emailEncrCon must not be null");
		historyDao.save(toHistory(emailEncrCon));
	}

	/**
	 * Saves a list of EmailEncrCon objects in History.
	 * 
	 * @param list
	 * @throws HistoryException
	 */
	@Override
	public void saveAll(@Nullable List<EmailEncrCon> list)
			throws HistoryException {
		// A null list is a no-op.
		if (list == null) {
			return;
		}
		// A null element makes toHistory throw before anything is saved, because all elements are
		// converted before saveAll is called.
		List<EmailEncrConHist> listHist = list.stream().map(this::toHistory)
				.collect(Collectors.toList());
		historyDao.saveAll(listHist);
	}

	/**
	 * Deletes all EmailEncrConHist objects for the given orgId.
	 * 
	 * @param orgId
	 * @return the number of deleted objects, may return 0 if no such objects
	 *         existed.
	 * @throws ServiceException
	 */
	@Override
	public long deleteByOrgId(@NotNull Long orgId) throws ServiceException {
		Objects.requireNonNull(orgId,
				"Cannot delete all EmailEncrConHist objects for null orgId");
		// A probe with only orgId set selects every history entry of that org.
		EmailEncrConHist emailEncrCon = new EmailEncrConHist();
		emailEncrCon.setOrgId(orgId);
		try {
			return historyDao.delete(emailEncrCon);
		} catch (HistoryException e) {
			// HistoryException is wrapped so that callers only see ServiceException.
			throw new ServiceException(
					"Could not delete EmailEncrConHist objects for orgId "
							+ orgId,
					e);
		}
	}

}
