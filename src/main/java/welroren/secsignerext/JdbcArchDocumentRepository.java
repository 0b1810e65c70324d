/*
 * Answers archived-document lookups and updates by building an ArchDocument filter with a single
 * attribute set. The filter is handed to the inherited findMatching, findUnique, findFirstMatching
 * or updateMatching. The DAO, a fresh entity and the injected connection are supplied through the
 * three protected overrides.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

import welroren.archive.bo.ArchDocument;

@ServiceComponent(
		type = ApplicationType.SIGNATURE_PORTAL,
		scope = ServiceScope.REQUEST,
		async = false
)
public class JdbcArchDocumentRepository extends AbstractRepository<ArchDocument> implements ArchDocumentRepository {
	/**
	 * Injected per request and handed out unchanged by getConnection.
	 */
	@Injected
	private Connection connection;

	public JdbcArchDocumentRepository() {
	}

	@Override
	protected BaseDao<ArchDocument> getDao() {
		return DaoFactory.getDao(ArchDocumentDao.class);
	}

	@Override
	protected ArchDocument newEntity() {
		return new ArchDocument();
	}

	@Override
	protected Connection getConnection() {
		return this.connection;
	}

	@Override
	@NotNull
	public List<ArchDocument> findByPortfolioId(@NotNull Long archivedPortfolioId) throws DaoException {
		Objects.requireNonNull(archivedPortfolioId, "archivedPortfolioId must not be null");
		ArchDocument filter = new ArchDocument();
		filter.setArchPortfolioId(archivedPortfolioId);
		// The filter carries only the portfolio id, so every document of that portfolio is a
		// candidate.
		return this.findMatching(filter);
	}

	@Override
	@NotNull
	public ArchDocument findByDocumentId(@NotNull Long workflDocumentId) throws DaoException {
		Objects.requireNonNull(workflDocumentId, "workflDocumentId must not be null");
		ArchDocument filter = new ArchDocument();
		filter.setWorkflDocumentId(workflDocumentId);
		// Goes through findUnique, unlike findOptionalByDocumentId, which uses findFirstMatching
		// and wraps a null result as an empty Optional.
		return this.findUnique(filter);
	}

	@Override
	@NotNull
	public Optional<ArchDocument> findOptionalByDocumentId(@NotNull Long workflDocumentId) throws DaoException {
		Objects.requireNonNull(workflDocumentId, "workflDocumentId must not be null");
		ArchDocument filter = new ArchDocument();
		filter.setWorkflDocumentId(workflDocumentId);
		return Optional.ofNullable(this.findFirstMatching(filter));
	}

	@Override
	public void updateDocument(@NotNull Long archDocumentId, @NotNull ArchDocument values) throws DaoException {
		Objects.requireNonNull(archDocumentId, "archDocumentId must not be null");
		Objects.requireNonNull(values, "set must not be null");
		ArchDocument filter = new ArchDocument();
		filter.setId(archDocumentId);
		// Matches on the document's own id alone. The value returned by updateMatching is not used
		// here.
		this.updateMatching(filter, values);
	}

	@Override
	public void revokeDocument(@NotNull Long archDocumentId) throws DaoException {
		Objects.requireNonNull(archDocumentId, "archDocumentId must not be null");
		ArchDocument filter = new ArchDocument();
		filter.setId(archDocumentId);
		ArchDocument values = new ArchDocument();
		// Only the four revocation attributes are marked as selected on an otherwise fresh
		// ArchDocument, and no values are set on them here.
		values.addSelectedAttributes("revokedBy", "revokedAt", "revocationReason", "revocationType");
		this.updateMatching(filter, values);
	}
}
