/*
 * Copies signature condition records into history records and stores them through the injected
 * history repository, one at a time or as a batch. deleteByOrgId deletes every history record of
 * one organization and reports any DaoException as a ServiceException.
 */
package welroren.secsignerext;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.EmailSignCon;
import welroren.secpki.bo.EmailSignConHist;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class EmailSignConHistoryStoreImpl implements EmailSignConHistoryStore
{

	@Injected
	private EmailSignConHistRepository repository;


	/**
	 * Unlike the encryption history, the index and signature mode are copied into fields of the
	 * same name. The condition's id is kept as emailSignConId.
	 */
	public EmailSignConHist toHistory(@NotNull final EmailSignCon source)
	{
		Objects.requireNonNull(source);
		EmailSignConHist result = new EmailSignConHist();
		result.setEmailSignConId(source.getId());
		result.setOrgId(source.getOrgId());
		result.setDescription(source.getDescription());
		result.setConditionIndex(source.getConditionIndex());
		result.setSignatureMode(source.getSignatureMode());
		// A null filename suffix is stored as an empty string, so the history field is never null.
		result.setFilenameSuffix(source.getFilenameSuffix() == null ? "" : source.getFilenameSuffix());
		return result;
	}

	@Override
	public void save(@NotNull final EmailSignCon emailSignCon) throws DaoException
	{
		Objects.requireNonNull(emailSignCon, "saveInHistory: emailSignCon must not be null");
		final EmailSignConHist hist = toHistory(emailSignCon);
		repository.save(hist);
	}

	@Override
	public void saveAll(@Nullable final List<EmailSignCon> emailSignCons) throws DaoException
	{
		if (emailSignCons == null)
		{
			return;
		}
		// toHistory rejects null elements with NullPointerException before the batch is saved.
		final List<EmailSignConHist> histList = emailSignCons.stream().map(this::toHistory)
				.collect(Collectors.toList());
		repository.saveAll(histList);
	}

	@Override
	public long deleteByOrgId(@NotNull final Long orgId) throws ServiceException
	{
		Objects.requireNonNull(orgId, "Cannot delete all EmailSignConHist objects for null orgId");
		// The entity only serves as the match template for deleteMatching, and orgId is the only
		// field set on it.
		EmailSignConHist entity = new EmailSignConHist();
		entity.setOrgId(orgId);
		try
		{
			return repository.deleteMatching(entity);
		}
		catch (DaoException e)
		{
			throw new ServiceException("Could not delete EmailSignConHist objects for orgId " + orgId, e);
		}
	}

}
