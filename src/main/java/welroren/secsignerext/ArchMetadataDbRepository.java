/*
 * Repository for ArchMetadata on the signature portal that adds a lookup of metadata for a set of
 * archive portfolios within one organization. The query filters by orgId and portfolio ids and
 * orders by metaDataIndex. The rows are then grouped in memory by archPortfolioId.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.archive.bo.ArchMetadata;

@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class ArchMetadataDbRepository extends AbstractRepository<ArchMetadata> implements ArchMetadataService {

    @Injected
    private Connection connection;


    @Override
    protected BaseDao<ArchMetadata> getDao() {
        return DaoFactory.getDao(ArchMetadataDao.class);
    }

    @Override
    protected ArchMetadata newEntity() {
        return new ArchMetadata();
    }

    @Override
    protected Connection getConnection() {
        return this.connection;
    }

    @Override
    public Map<Long, List<ArchMetadata>> findByIdsGroupedByOrg(
            @NotNull final Long orgId,
            @NotNull final Set<Long> archPortfolioIds
    ) throws DatabaseException, DaoException {
        Objects.requireNonNull(orgId, "Organization ID cannot be null.");
        Objects.requireNonNull(archPortfolioIds, "Archive portfolio IDs cannot be null.");

        // An empty set returns an empty map without querying.
        if (archPortfolioIds.isEmpty()) {
            return Collections.emptyMap();
        }

        final ArchMetadata pattern = new ArchMetadata();
        pattern.setOrgId(orgId);
        pattern.addCondition("archPortfolioId", 12, archPortfolioIds);
        pattern.setOrderBy("metaDataIndex ASC");

        final List<ArchMetadata> resultList = this.findMatching(pattern);
        // Keys are archPortfolioId values, and groupingBy keeps encounter order within each list.
        // So rows (7, idx 2), (5, idx 1), (7, idx 0) are first sorted to idx 0, 1, 2 and come back
        // as 7 -> [idx 0, idx 2] and 5 -> [idx 1]. Portfolios without rows get no key.
        return resultList.stream().collect(
            Collectors.groupingBy(ArchMetadata::getArchPortfolioId)
        );
    }
}
