/*
 * Turns encryption condition records into history records and writes them through the injected
 * history repository, one at a time or as a batch. deleteByOrgId removes every history record of
 * one organization and reports any DaoException as a ServiceException.
 */
package welroren.secsignerext;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.EmailEncrCon;
import welroren.secpki.bo.EmailEncrConHist;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class EmailEncrConHistoryStoreImpl implements EmailEncrConHistoryStore
{

	@Injected
	private EmailEncrConHistRepository repository;


	/**
	 * Builds an unsaved history record from the condition's current values: the condition id goes
	 * into emailEncrConId, and the condition index and encryption mode go into the "previous"
	 * fields.
	 */
	public EmailEncrConHist toHistory(@NotNull final EmailEncrCon source)
	{
		Objects.requireNonNull(source);
		EmailEncrConHist result = new EmailEncrConHist();
		result.setEmailEncrConId(source.getId());
		result.setOrgId(source.getOrgId());
		result.setDescription(source.getDescription());
		result.setPreviousConditionIndex(source.getConditionIndex());
		result.setPreviousEncryptionMode(source.getEncryptionMode());
		return result;
	}

	@Override
	public void save(@NotNull final EmailEncrCon emailEncrCon) throws DaoException
	{
		Objects.requireNonNull(emailEncrCon, "saveInHistory: emailEncrCon must not be null");
		final EmailEncrConHist hist = toHistory(emailEncrCon);
		repository.save(hist);
	}

	@Override
	public void saveAll(@Nullable final List<EmailEncrCon> emailEncrCons) throws DaoException
	{
		if (emailEncrCons == null)
		{
			return;
		}
		// A null element in the list makes toHistory throw NullPointerException, so nothing from
		// that batch reaches the repository.
		final List<EmailEncrConHist> histList = emailEncrCons.stream().map(this::toHistory)
				.collect(Collectors.toList());
		repository.saveAll(histList);
	}

	@Override
	public long deleteByOrgId(@NotNull final Long orgId) throws ServiceException
	{
		Objects.requireNonNull(orgId, "Cannot delete all EmailEncrConHist objects for null orgId");
		// The entity only serves as the match template for deleteMatching, and orgId is the only
		// field set on it.
		EmailEncrConHist entity = new EmailEncrConHist();
		entity.setOrgId(orgId);
		try
		{
			return repository.deleteMatching(entity);
		}
		catch (DaoException e)
		{
			// The DaoException is kept as the cause and the orgId goes into the message.
			throw new ServiceException("Could not delete EmailEncrConHist objects for orgId " + orgId, e);
		}
	}

}
